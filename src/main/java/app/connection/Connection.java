package app.connection;

import java.io.IOException;

/**
 * The base connection type that Connector.open returns: every handle can be closed.
 */
public interface Connection
{
	public void close() throws IOException;
}
