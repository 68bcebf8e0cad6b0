package app.base;

/**
 * Adds nothing; all behaviour comes from ActivityCore.
 */
public class BaseActivity extends ActivityCore {
}
