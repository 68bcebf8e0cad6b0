/*
 * Wraps a java.net URLConnection opened from the URL string. When it is an HttpURLConnection, the
 * HTTP calls use it and the method defaults to GET. Otherwise getResponseCode reports 200, and
 * setRequestMethod and close do nothing.
 */
package app.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnectionImpl implements HttpConnection
{
	URLConnection urlConnection;
	HttpURLConnection httpConnection;
	
	/**
	 * mode is a bit mask: 1 enables input, 2 enables output, 3 enables both.
	 */
	public HttpConnectionImpl (String url, int mode) throws IOException
	{
		urlConnection = new URL(url).openConnection();
		if (urlConnection instanceof HttpURLConnection)
		{
			httpConnection = (HttpURLConnection)urlConnection;
			// Set here so that a later setRequestMethod call replaces it.
			httpConnection.setRequestMethod("GET");
		}
		// bit 1 = read, bit 2 = write
		urlConnection.setDoInput((mode&1) != 0);
		// Example: mode 1 gives 1&1 = 1 (input on) and 1&2 = 0 (output off); mode 3 turns both on.
		urlConnection.setDoOutput((mode&2) != 0);
	}
	
	@Override
	public InputStream openInputStream() throws IOException 
	{
		return urlConnection.getInputStream();
	}
	
	@Override
	public OutputStream openOutputStream() throws IOException 
	{
		return urlConnection.getOutputStream();
	}

	@Override
	public void close() 
	{
		if (httpConnection != null)
		{
			httpConnection.disconnect();
		}
	}

	@Override
	public long getDate()
	{
		return urlConnection.getDate();
	}

	@Override
	public String getHeaderField(String name) 
	{
		return urlConnection.getHeaderField(name);
	}

	@Override
	public int getHeaderFieldInt(String name, int def)
	{
		return urlConnection.getHeaderFieldInt(name, def);
	}

	@Override
	public int getResponseCode() throws IOException
	{		
		return httpConnection != null ? httpConnection.getResponseCode() : HttpURLConnection.HTTP_OK;
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException 
	{
		if(httpConnection != null)
			httpConnection.setRequestMethod(method);
	}
	
	@Override
	public void setRequestProperty(String key, String val) 
	{
		urlConnection.setRequestProperty(key, val);
	}	
}
