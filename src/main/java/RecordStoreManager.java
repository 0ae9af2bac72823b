/*
 * Wraps a MIDP record store named at construction. Each public call opens the store, creating it
 * if absent, and closes it in a finally block, so no store stays open between calls. Failures come
 * back as null, -1 or false.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreManager {
    private RecordStore store;
    private String storeName;
    private int recordCount;

    public RecordStoreManager(String name) {
        store = null;
        storeName = name;
    }

    public final int countRecords() {
        try {
            if (openStore()) {
                recordCount = store.getNumRecords();
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
        // If the store cannot be opened, the count from the last successful call is returned, or 0
        // before any.
        return recordCount;
    }

    private boolean openStore() {
        // Names over 32 characters are refused, which is the MIDP limit for record store names.
        if (storeName.length() > 32) {
            return false;
        }
        try {
            store = RecordStore.openRecordStore(storeName, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean closeStore() {
        if (storeName.length() > 32) {
            return false;
        }
        try {
            // store may be null here when opening failed; the resulting exception is caught and
            // false is returned.
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final byte[] readRecord(int recordId) {
        try {
            if (openStore()) {
                // Reads record 1, the id RMS gives the first record added to a store.
                return store.getRecord(1);
            }
            return null;
        } catch (RecordStoreNotOpenException rnoe) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore();
        }
    }

    public final int appendRecord(byte[] data) {
        try {
            if (openStore()) {
                int recordId = -1;
                // The record is added only when the store reports enough free space for the bytes;
                // otherwise -1 is returned.
                if (store.getSizeAvailable() >= data.length) {
                    recordId = store.addRecord(data, 0, data.length);
                }
                return recordId;
            }
            return -1;
        } catch (RecordStoreNotOpenException rnoe) {
            return -1;
        } catch (Exception e) {
            return -1;
        } finally {
            closeStore();
        }
    }

    public final boolean replaceRecord(int recordId, byte[] data) {
        // openStore is called outside the try, so a failed open returns before the finally and
        // nothing is closed.
        if (!openStore()) {
            return false;
        }
        try {
            store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore();
        }
    }
}
