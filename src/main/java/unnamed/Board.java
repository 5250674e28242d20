/*
 * Keeps a fixed grid of Log references and treats each row as a list that can be filled from the
 * left and shifted. Removing from the front or from a given column slides the later cells left and
 * clears the last column. Any method that changes a row sets the dirty flag, which callers read
 * with isDirty and reset with clearDirty. writeState and readState save and restore the whole
 * grid: the dirty flag, then an occupancy map, then each occupied cell's own state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Board {
  public boolean dirty;
  public int width;
  public int height;
  /**
   * Indexed as cells[row][col], with height rows of width entries; a null entry is an empty cell.
   */
  public Log[][] cells;

  public Board(int width, int height) {
    this.cells = new Log[height][width];
    this.width = width;
    this.height = height;
  }

  /**
   * Returns null both for a position off the board and for an empty cell, so neighbours can be
   * probed without a separate bounds check.
   */
  public final Log getCell(int row, int col) {
    if (row < 0 || row >= this.height || col < 0 || col >= this.width) {
      return null;
    }
    return this.cells[row][col];
  }

  /**
   * Unlike getCell, the row is not bounds-checked, so an invalid row throws
   * ArrayIndexOutOfBoundsException.
   */
  public final boolean isLastFilled(int row) {
    return this.cells[row][this.width - 1] != null;
  }

  /**
   * Tests column width - 3, the third slot from the right; for a width of 6 that is column 3.
   */
  public final boolean hasCellNearEnd(int row) {
    return this.cells[row][this.width - 2 - 1] != null;
  }

  /**
   * Places the log in the leftmost empty column and returns that column, or returns -1 with the
   * dirty flag unchanged when the row is full.
   */
  public final int addToRow(Log log, int row) {
    for (int col = 0; col < this.width; col++) {
      if (this.cells[row][col] == null) {
        this.cells[row][col] = log;
        this.dirty = true;
        return col;
      }
    }
    return -1;
  }

  /**
   * Shifts every cell one column right, so whatever sat in the last column is overwritten, then
   * puts the log at column 0; the result is -1 in every case.
   */
  public final int insertFront(Log log, int row) {
    this.dirty = true;
    for (int col = this.width - 1; col > 0; col--) {
      this.cells[row][col] = this.cells[row][col - 1];
    }
    this.cells[row][0] = log;
    return -1;
  }

  /**
   * An empty column 0 returns null and changes nothing, even if later columns hold logs.
   */
  public final Log removeFirst(int row) {
    Log log = this.cells[row][0];
    if (log == null) {
      return null;
    }

    this.dirty = true;
    for (int col = 0; col < this.width - 1; col++) {
      this.cells[row][col] = this.cells[row][col + 1];
    }
    this.cells[row][this.width - 1] = null;
    return log;
  }

  public final Log popLast(int row) {
    for (int col = this.width - 1; col >= 0; col--) {
      if (this.cells[row][col] != null) {
        Log found = this.cells[row][col];
        this.cells[row][col] = null;
        return found;
      }
    }
    return null;
  }

  /**
   * Same left shift as removeFirst but starting at colIndex: for width 5 and colIndex 2, columns 3
   * and 4 move to 2 and 3 and column 4 becomes null.
   */
  public final Log removeAt(int row, int colIndex) {
    Log log = this.cells[row][colIndex];
    if (log == null) {
      return null;
    }

    this.dirty = true;
    for (int col = colIndex; col < this.width - 1; col++) {
      this.cells[row][col] = this.cells[row][col + 1];
    }
    this.cells[row][this.width - 1] = null;
    return log;
  }

  public final boolean isDirty() {
    return this.dirty;
  }

  public final void clearDirty() {
    this.dirty = false;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  /**
   * The occupancy map comes first so that readState knows which cells to create before any cell
   * data is read.
   */
  public final void writeState(DataOutputStream out) throws IOException, Exception {
    out.writeBoolean(this.dirty);

    // occupancy map first, then the state of each occupied cell
    for (int row = 0; row < this.height; row++) {
      for (int col = 0; col < this.width; col++) {
        if (this.cells[row][col] == null) {
          out.writeBoolean(false);
        } else {
          out.writeBoolean(true);
        }
      }
    }

    for (int row = 0; row < this.height; row++) {
      for (int col = 0; col < this.width; col++) {
        if (this.cells[row][col] != null) {
          this.cells[row][col].save(out);
        }
      }
    }
  }

  /**
   * Needs a stream written by writeState from a board of the same width and height, since the
   * stream holds no dimensions; each occupied cell gets a new Log that then loads its own state.
   */
  public final void readState(DataInputStream in) throws IOException, Exception {
    this.dirty = in.readBoolean();

    for (int row = 0; row < this.height; row++) {
      for (int col = 0; col < this.width; col++) {
        boolean occupied = in.readBoolean();
        if (occupied) {
          this.cells[row][col] = new Log();
        }
      }
    }

    for (int row = 0; row < this.height; row++) {
      for (int col = 0; col < this.width; col++) {
        if (this.cells[row][col] != null) {
          this.cells[row][col].load(in);
        }
      }
    }
  }
}
