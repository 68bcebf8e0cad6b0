/*
 * Keeps byte-array records in a list in memory and mirrors the whole list to one file. open loads
 * that file or creates an empty one, and each add or set rewrites the file. A record's id is its
 * list index plus one, and getRecord and setRecord pass the id through check first.
 */
package app.base;

import com.solsatra.android.wrapper.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * A named record store kept as one file in the app's files folder. Records are numbered from 1;
 * every change is written through to the file.
 */
public class RecordStore {
    private final File file;
    /**
     * Index i holds record id i+1; no method removes an entry, so an id stays valid once given.
     */
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();

    private RecordStore(File file) {
        this.file = file;
    }

    /** Opens the store name; a missing store is created when create is set, else refused. */
    public static RecordStore open(String name, boolean create) throws RecordStoreException {
        // The store's file is "rms_" plus the name, in the app's files folder.
        RecordStore store = new RecordStore(new File(AppUtils.getContext().getFilesDir(), "rms_" + name));
        if (!store.file.exists()) {
            if (!create) {
                throw new RecordStoreException("no record store " + name);
            }
            // Writes a count of 0, so the store exists when it is next opened.
            store.write();
            return store;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(store.file));
            try {
                // File layout: an int record count, then for each record an int length and that
                // many bytes; a count of 0 or less reads nothing.
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    store.records.add(record);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a file that ends early, is wrapped, so no half-read store is
            // returned.
            throw new RecordStoreException("can't read record store " + name + ": " + e);
        }
        return store;
    }

    public int getRecordCount() {
        return records.size();
    }

    public byte[] getRecord(int id) throws RecordStoreException {
        // Id 1 reads index 0; the clone keeps callers from changing the stored bytes.
        return records.get(check(id) - 1).clone();
    }

    public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
        records.set(check(id) - 1, copy(data, offset, length));
        write();
    }

    /** Returns the new record's id. */
    public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
        records.add(copy(data, offset, length));
        write();
        // The new id is the new size: a store of 2 records gives id 3.
        return records.size();
    }

    public void close() {
    }

    private int check(int id) throws RecordStoreException {
        // With 3 records, ids 0 and 4 throw, and ids 1 to 3 pass.
        if (id < 1 || id > records.size()) {
            throw new RecordStoreException("no record " + id);
        }
        return id;
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] record = new byte[length];
        System.arraycopy(data, offset, record, 0, length);
        return record;
    }

    /**
     * Truncates the file and writes every record again, so each change costs time in proportion to
     * the whole store.
     */
    private void write() throws RecordStoreException {
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            try {
                out.writeInt(records.size());
                for (byte[] record : records) {
                    out.writeInt(record.length);
                    out.write(record);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new RecordStoreException("can't write record store: " + e);
        }
    }
}
