package app.connection;

/**
 * Adds nothing to StreamConnection; HttpConnection builds on it.
 */
public interface ContentConnection extends StreamConnection
{
}
