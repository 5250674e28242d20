package unnamed;

public class MenuUpdater implements Runnable {
  public final MenuCanvas screen;

  // loads the images on a background thread, then swaps the screen's commands
  public MenuUpdater(MenuCanvas screen) {
    this.screen = screen;
    new Thread(this).start();
  }

  /**
   * This runs on its own thread. The menu command appears only after loadImages returns, and
   * screenState is set last.
   */
  public final void run() {
    GameRenderer.loadImages(this.screen);

    this.screen.removeCommand(this.screen.exitCommand);
    this.screen.removeCommand(this.screen.defaultCommand);
    this.screen.addCommand(this.screen.menuCommand);
    this.screen.screenState = 0;
  }
}
