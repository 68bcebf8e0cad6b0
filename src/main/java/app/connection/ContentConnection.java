package app.connection;

/**
 * Adds nothing to IOConnection; HttpConnection builds on it.
 */
public interface ContentConnection extends IOConnection
{
}
