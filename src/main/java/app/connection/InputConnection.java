/*
 * A Connection that can also open an input stream for reading.
 */
package app.connection;

import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection
{
	public InputStream openInputStream() throws IOException;
}
