package app.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnectionImpl implements SocketConnection
{
	Socket socket;

	
	public SocketConnectionImpl (String url, int mode) throws IOException
	{
		int index = url.indexOf("://") + 3;
		int lastIndex = url.lastIndexOf(":") + 1;
		
		String host = url.substring(index, lastIndex - 1);
		int port = Integer.parseInt(url.substring(lastIndex));
		
		// Connects right away, so a bad host or refused port fails in the constructor.
		socket = new Socket(host, port);
	}

	@Override
	public InputStream openInputStream() throws IOException 
	{
		return socket.getInputStream();
	}

	@Override
	public OutputStream openOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException 
	{
		socket.close();
	}
}
