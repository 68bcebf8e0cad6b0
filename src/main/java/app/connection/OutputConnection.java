/*
 * A Connection that can also open an output stream for writing.
 */
package app.connection;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Connection
{
	public OutputStream openOutputStream() throws IOException;
}
