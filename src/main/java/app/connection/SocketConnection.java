package app.connection;

/**
 * Adds nothing to IOConnection.
 */
public interface SocketConnection extends IOConnection
{
}
