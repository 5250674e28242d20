/*
 * Animates a pair of pieces that spread apart and fall: each update moves the left and right
 * copies outward by step and applies a vertical velocity that keeps growing downward. Once the
 * shared y passes the screen height, isDone reports true. Its fields are saved and loaded after
 * the superclass state in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Bubble extends GameRenderer {
  public int moveCount;
  public int step;
  public int velocity;
  public int leftX;
  public int rightX;
  public int kind;
  public boolean done;

  public Bubble() {
  }

  public Bubble(int kind, int x, int y) {
    this.kind = kind;
    this.step = 1;
    this.velocity = -1 - BoardGame.randomBelow(2);
    this.leftX = x - 2;
    this.rightX = x + 2;
    this.posY = y + 4;
    this.moveCount = 1;
  }

  public final boolean isDone() {
    return this.done;
  }

  public final void update() {
    this.leftX -= this.step;
    this.rightX += this.step;
    // moveCount starts at 1 and is tested before it increments, so velocity gains 2 on the 2nd,
    // 4th, 6th update; a start of -1 gives y steps of -1, +1, +1, +3.
    if (this.moveCount++ % 2 == 0) {
      this.velocity += 2;
    }

    this.posY += this.velocity;
    if (this.posY > BoardGame.instance.screenHeight) {
      this.done = true;
    }
  }

  public final void draw(Graphics g) {
    int type = this.kind;
    // Kind 6 picks a fresh random type on every draw, so its look changes each frame.
    if (type == 6) {
      type = BoardGame.randomBelow(5);
    }

    GameRenderer.drawLog(g, type, 2, this.leftX, this.posY);
    GameRenderer.drawLog(g, type, 2, this.rightX, this.posY);
  }

  /**
   * load reads these fields back in exactly this order, so both methods must change together.
   */
  public final void save(DataOutputStream out) throws IOException, Exception {
    super.save(out);
    out.writeInt(this.moveCount);
    out.writeInt(this.step);
    out.writeInt(this.velocity);
    out.writeInt(this.leftX);
    out.writeInt(this.rightX);
    out.writeInt(this.kind);
    out.writeBoolean(this.done);
  }

  public final void load(DataInputStream in) throws IOException, Exception {
    super.load(in);
    this.moveCount = in.readInt();
    this.step = in.readInt();
    this.velocity = in.readInt();
    this.leftX = in.readInt();
    this.rightX = in.readInt();
    this.kind = in.readInt();
    this.done = in.readBoolean();
  }
}
