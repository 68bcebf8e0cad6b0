package app.base;

/**
 * The error of the record store (RecordStore, GLLib.saveRecord): a store that is missing or
 * can't be read or written.
 */
public class RecordStoreException extends Exception {
    public RecordStoreException() {
    }

    public RecordStoreException(String message) {
        super(message);
    }
}
