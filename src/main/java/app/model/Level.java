package app.model;

/**
 * The base of the level descriptions in app.levels.
 */
public interface Level {
}
