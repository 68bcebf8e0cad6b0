package app.base;

/**
 * Adds nothing; all behaviour comes from RecordStoreException.
 */
public class BaseActivity extends RecordStoreException {
}
