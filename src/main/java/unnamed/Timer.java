/*
 * Runs a countdown against the system clock that can be paused and resumed. pause stores the time
 * elapsed so far, and resume moves the start back by that amount, so the remaining time carries
 * over. getRemaining never goes below 0.
 */
package unnamed;

public class Timer {
  public long startTime;
  public long duration;
  public long endTime;
  public long elapsed;

  public final void start(long ms) {
    this.duration = ms;
    this.startTime = System.currentTimeMillis();
    this.endTime = this.startTime + this.duration;
  }

  public final void pause() {
    this.elapsed = System.currentTimeMillis() - this.startTime;
  }

  public final void resume() {
    this.startTime = System.currentTimeMillis() - this.elapsed;
    this.endTime = this.startTime + this.duration;
  }

  public final boolean isExpired() {
    return System.currentTimeMillis() > this.endTime;
  }

  public final long getRemaining() {
    long remaining = this.endTime - System.currentTimeMillis();
    return remaining > 0L ? remaining : 0L;
  }
}
