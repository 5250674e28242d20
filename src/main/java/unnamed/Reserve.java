package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The logs the grabber holds: at most five, in row 0 of the grid, the newest last.
 */
public class Reserve {
  public Board grid;

  public Reserve() {
    clear();
  }

  public final void clear() {
    this.grid = new Board(5, 1);
  }

  public final Board getGrid() {
    return this.grid;
  }

  /**
   * Stacks the held logs upward from the grabber, in its lane.
   */
  public final void update() {
    int x = GameData.lanePositions[BoardGame.instance.getBoard().grabberLane][1];
    for (int i = 0; i < this.grid.getWidth(); i++) {
      Log log = this.grid.getCell(0, i);
      if (log != null) {
        log.setPosition(x, GameData.grabberBottom - (i + 1) * GameData.rowGap);
      }
    }
  }

  public final void draw(Graphics g) {
    for (int i = 0; i < this.grid.getWidth(); i++) {
      Log log = this.grid.getCell(0, i);
      if (log != null) {
        log.draw(g);
      }
    }
  }

  public final void save(DataOutputStream out) throws IOException, Exception {
    this.grid.writeState(out);
  }

  public final void load(DataInputStream in) throws IOException, Exception {
    clear();
    this.grid.readState(in);
  }
}
