package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The five lanes of piled logs and the grabber under them. Grid row i is lane i, and column 0 is
 * the bottom of its pile.
 */
public class Playfield {
  public BoardGame game;
  public int pitch;
  public Board grid;
  public int grabberLane;

  /**
   * pitch is the y of the piles' bottom.
   */
  public Playfield(BoardGame game, int pitch) {
    this.game = game;
    this.pitch = pitch;
    reset(1, 5);
  }

  /**
   * height is the number of lanes, width how deep a pile goes.
   */
  public final void reset(int width, int height) {
    this.grid = new Board(width, height);
    this.grabberLane = 2;
  }

  public final Board getGrid() {
    return this.grid;
  }

  /**
   * Puts a log that has finished falling on top of its lane's pile. False when the lane is full.
   */
  public final boolean placeLog(Log log, int lane) {
    return this.grid.addToRow(log, lane) != -1;
  }

  /**
   * Acts on the oldest queued key, then lines the pile logs up over their lanes.
   */
  public final void update() {
    int key = this.game.pollKey();
    boolean down = key == Canvas.DOWN || key == Canvas.KEY_NUM8;
    boolean up = key == Canvas.UP || key == Canvas.KEY_NUM2;
    if (BoardGame.invertedKeys) {
      boolean swap = down;
      down = up;
      up = swap;
    }

    Board held = this.game.reserve.getGrid();
    if ((key == Canvas.LEFT || key == Canvas.KEY_NUM4) && this.grabberLane > 0) {
      this.grabberLane--;
    } else if ((key == Canvas.RIGHT || key == Canvas.KEY_NUM6) && this.grabberLane < 4) {
      this.grabberLane++;
    } else if (down && !held.isLastFilled(0)) {
      // Pulls the bottom log of the lane into the grabber.
      Log log = this.grid.removeFirst(this.grabberLane);
      if (log != null) {
        held.addToRow(log, 0);
      }
    } else if (up && !this.grid.isLastFilled(this.grabberLane)) {
      // Pushes the grabber's newest log back in under the lane; insertFront would drop the top
      // log of a full lane.
      Log log = held.popLast(0);
      if (log != null) {
        this.grid.insertFront(log, this.grabberLane);
      }
    }

    for (int lane = 0; lane < this.grid.getHeight(); lane++) {
      for (int row = 0; row < this.grid.getWidth(); row++) {
        Log log = this.grid.getCell(lane, row);
        if (log != null) {
          log.setPosition(GameData.lanePositions[lane][1], this.pitch - (row + 1) * GameData.rowGap);
        }
      }
    }
  }

  public final void draw(Graphics g) {
    for (int lane = 0; lane < this.grid.getHeight(); lane++) {
      for (int row = 0; row < this.grid.getWidth(); row++) {
        Log log = this.grid.getCell(lane, row);
        if (log != null) {
          log.draw(g);
        }
      }
    }
    GameRenderer.drawGrabber(g, GameData.lanePositions[this.grabberLane][1], GameData.grabberBottom);
  }

  /**
   * The grabber's lane, the grid's size, then its state. load must mirror it.
   */
  public final void save(DataOutputStream out) throws IOException, Exception {
    out.writeInt(this.grabberLane);
    out.writeInt(this.grid.getWidth());
    out.writeInt(this.grid.getHeight());
    this.grid.writeState(out);
  }

  public final void load(DataInputStream in) throws IOException, Exception {
    this.grabberLane = in.readInt();
    int width = in.readInt();
    this.grid = new Board(width, in.readInt());
    this.grid.readState(in);
  }
}
