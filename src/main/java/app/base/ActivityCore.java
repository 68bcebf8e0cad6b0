package app.base;

/**
 * The error of the record store (StoredRecord, GLLib.saveRecord): a store that is missing or
 * can't be read or written.
 */
public class ActivityCore extends Exception {
    public ActivityCore() {
    }

    public ActivityCore(String message) {
        super(message);
    }
}
