/*
 * Holds the volume and the sound switch and keeps them in record 1 of a record store whose name is
 * passed to the constructor. The constructor loads saved values when a record exists and otherwise
 * keeps volume 100 with sound off. save writes them back in the same int-then-boolean order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {
  public int volume = 100;
  public boolean soundOn = false;

  public String storeName;

  public Settings(String name) {
    try {
      this.storeName = name;
      RecordStore store = RecordStore.openRecordStore(name, true);
      // With no record yet, the field defaults stay in place.
      if (store.getNumRecords() > 0) {
        byte[] data = store.getRecord(1);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        this.volume = input.readInt();
        this.soundOn = input.readBoolean();
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    }
  }

  public final void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeInt(this.volume);
      output.writeBoolean(this.soundOn);
      output.close();

      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(this.storeName, true);
      // The first save adds the record and later saves overwrite record 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    }
  }
}
