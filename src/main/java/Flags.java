/*
 * Stores byte records in RMS record stores, each named by a fixed prefix and a store number. Every
 * method opens the store, does one operation and closes it again. Failures are swallowed: a read
 * then gives null, hasRecords gives false and writeRecord gives false.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Flags {
  private static String storeName(int i) {
    return new StringBuffer().append(String.valueOf("aoeasian")).append("_").append(String.valueOf(i)).toString();
  }

  public static void deleteStore(int storeId) {
    try {
      RecordStore.deleteRecordStore(storeName(storeId));
    } catch (Exception e) {
    }
  }

  public static boolean hasRecords(int storeId) {
    RecordStore store = null;
    int count = 0;
    try {
      // Opens without creating, so a missing store counts as having no records.
      count = (store = RecordStore.openRecordStore(storeName(storeId), false)).getNumRecords();
    } catch (Exception e) {
    }
    closeStore(store);
    if (count != 0) {
      return true;
    }
    return false;
  }

  public static byte[] readRecord(int storeId, int recordId) {
    RecordStore store = null;
    byte[] data = null;
    try {
      data = (store = RecordStore.openRecordStore(storeName(storeId), false)).getRecord(recordId);
    } catch (Exception e) {
    }
    closeStore(store);
    return data;
  }

  public static boolean writeRecord(int storeId, int recordId, byte[] data) {
    boolean ok = false;
    RecordStore store = null;
    String name = storeName(storeId);
    try {
      try {
        try {
          store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
          closeStore(null);
          // The store is created only when opening the existing one fails.
          store = RecordStore.openRecordStore(name, true);
        }
        store.setRecord(recordId, data, 0, data.length);
        ok = true;
      } catch (InvalidRecordIDException e) {
        store.addRecord(data, 0, data.length);
        ok = true;
      }
    } catch (Exception e) {
    }
    closeStore(store);
    return ok;
  }

  private static void closeStore(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }
}
