/*
 * Keeps a ten-entry high score table in parallel arrays and stores it as a single record in the
 * logjam_hiscores record store. load fills the arrays from record 1, or from the GameData defaults
 * when the store is empty. insertScore uses findRank to place a new result and shifts lower
 * entries down, and save writes the whole table back. Store and stream errors are swallowed, so a
 * failed load or save leaves the table unchanged or partly read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class HiScores {
  public String[] names = new String[10];
  public int[] scores = new int[10];
  public byte[] levels = new byte[10];
  public byte[] stages = new byte[10];

  public final void save() {
    RecordStore store = null;
    try {
      // The store is opened without creating it, so a save made before load has ever created the
      // store does nothing.
      store = RecordStore.openRecordStore("logjam_hiscores", false);
      writeRecords(store);
    } catch (Exception e) {
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e2) {}
    }
  }

  private final void writeRecords(RecordStore store) throws IOException, Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    // Each entry is a UTF name, an int score, a level byte and a stage byte, which load reads in
    // the same order.
    for (int i = 0; i < 10; i++) {
      out.writeUTF(this.names[i]);
      out.writeInt(this.scores[i]);
      out.writeByte(this.levels[i]);
      out.writeByte(this.stages[i]);
    }

    byte[] data = bytes.toByteArray();
    try {
      // The table lives in record 1; if that record does not exist yet it is added instead, and in
      // an empty store the first added record gets id 1.
      store.setRecord(1, data, 0, data.length);
    } catch (InvalidRecordIDException e) {
      store.addRecord(data, 0, data.length);
    }
  }

  public final void load() {
    RecordStore store = null;
    try {
      // Unlike save, this creates the store if needed, and a new store has no records, so the
      // defaults branch runs.
      store = RecordStore.openRecordStore("logjam_hiscores", true);
      if (store.getNumRecords() > 0) {
        byte[] data = store.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < 10; i++) {
          this.names[i] = in.readUTF();
          this.scores[i] = in.readInt();
          this.levels[i] = in.readByte();
          this.stages[i] = in.readByte();
        }
      } else {
        for (int i = 0; i < 10; i++) {
          this.names[i] = GameData.hiscoreNames[i];
          this.scores[i] = GameData.hiscoreScores[i];
          this.levels[i] = GameData.hiscoreLevels[i];
          this.stages[i] = GameData.hiscoreStages[i];
        }
      }
    } catch (Exception e) {
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e2) {}
      }
    }
  }

  /**
   * Ranks by score, then by level, then by stage. An exact tie ranks below the existing entry, and
   * -1 means nothing was beaten. For example, score 12345 at level 2 gets rank 1 against the
   * defaults.
   */
  public final int findRank(int score, byte level, byte stage) {
    for (int idx = 0; idx < 10; idx++) {
      if (score > this.scores[idx]) {
        return idx;
      }
      if (score == this.scores[idx]) {
        if (level > this.levels[idx]) {
          return idx;
        }
        if (level == this.levels[idx] && stage > this.stages[idx]) {
          return idx;
        }
      }
    }
    return -1;
  }

  public final void insertScore(String name, int score, byte level, byte stage) {
    int rank = findRank(score, level, stage);
    if (rank == -1) {
      return;
    }

    // Moves entries rank to 8 down one place and drops the entry at index 9; for rank 1, indices 1
    // to 8 go to 2 to 9.
    for (int idx = 8; idx >= rank; idx--) {
      this.scores[idx + 1] = this.scores[idx];
      this.names[idx + 1] = this.names[idx];
      this.levels[idx + 1] = this.levels[idx];
      this.stages[idx + 1] = this.stages[idx];
    }

    // The name is trimmed before it is stored, so name must not be null.
    this.names[rank] = name.trim();
    this.scores[rank] = score;
    this.levels[rank] = level;
    this.stages[rank] = stage;
  }
}
