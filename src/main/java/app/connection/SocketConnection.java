package app.connection;

/**
 * Adds nothing to StreamConnection.
 */
public interface SocketConnection extends StreamConnection
{
}
