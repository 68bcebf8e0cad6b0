/*
 * Opens an HTTPS URL connection after replacing the process-wide default SSL socket factory, which
 * HttpsURLConnections created from then on use. Below SDK 16 the factory comes from a new TLS
 * context; from 16 up it is a TlsSocketFactory. Streams, headers and the date pass through to the
 * URLConnection. If the URL does not give an HttpsURLConnection, getResponseCode reports 200, and
 * method changes and close are ignored.
 */
package app.connection;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpsConnectionImpl implements HttpsConnection
{
	URLConnection urlConnection;
	HttpsURLConnection httpsConnection;
	boolean debug = false;
	
	public HttpsConnectionImpl (String url, int mode) throws IOException
	{
		// Runs on every construction, so each new connection installs a freshly built default
		// factory before opening.
		installTrustManagers();
		
		urlConnection = new URL(url).openConnection();
		if (urlConnection instanceof HttpsURLConnection) {
			httpsConnection = (HttpsURLConnection)urlConnection;
		}
		
		// bit 1 = read, bit 2 = write
		urlConnection.setDoInput((mode&1) != 0);
		urlConnection.setDoOutput((mode&2) != 0);
		
		if (debug) {
			if (httpsConnection == null) {
				
			}
		}
		
	}
	
	/**
	 * Any failure, such as a TLS context being unavailable, is printed and swallowed. The previous
	 * default factory then stays in place and the constructor still opens the connection.
	 */
	private static void installTrustManagers()
	{
		try
		{
			if(Build.VERSION.SDK_INT < 16)
			{
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null key and trust managers make the context use the platform defaults, with the
				// given SecureRandom as its source of randomness.
				sslContext.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			}
			else
			{
				// Factory that restricts sockets to TLSv1.2
				SSLSocketFactory factory = new TlsSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public InputStream openInputStream() throws IOException 
	{
		if (debug) {
			
		}
		return urlConnection.getInputStream();
	}
	
	@Override
	public OutputStream openOutputStream() throws IOException 
	{
		if (debug) {
			
		}
		return urlConnection.getOutputStream();
	}

	@Override
	public void close() 
	{
		if (httpsConnection != null) {
			if (debug) {
				
			}
			httpsConnection.disconnect();
		}
	}

	@Override
	public long getDate()
	{
		if (debug) {
			String.format("HttpsConnectionIml.getDate()::%s", urlConnection.getDate());
		}
		return urlConnection.getDate();
	}

	@Override
	public String getHeaderField(String name) 
	{
		if (debug) {
			String.format("HttpsConnectionIml.getHeaderField:::%s", urlConnection.getHeaderField(name));
		}
		return urlConnection.getHeaderField(name);
	}

	@Override
	public int getHeaderFieldInt(String name, int def)
	{
		if (debug) {
			String.format("HttpsConnectionIml.getHeaderFieldInt:::%s", urlConnection.getHeaderFieldInt(name, def));
		}
		return urlConnection.getHeaderFieldInt(name, def);
	}

	@Override
	public int getResponseCode() throws IOException
	{		
		if (debug) {
			String.format("HttpsConnectionIml.getResponseCode::::%s", httpsConnection != null ? httpsConnection.getResponseCode() : HttpsURLConnection.HTTP_OK);			
		}
		// Reports 200 without any network call when there is no HttpsURLConnection to ask.
		return httpsConnection != null ? httpsConnection.getResponseCode() : HttpsURLConnection.HTTP_OK;
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException 
	{
		if(httpsConnection != null) {
			if (debug) {
				String.format("HttpsConnectionIml.setRequestMethod:::%s", method);				
			}
			httpsConnection.setRequestMethod(method);
		}
			
	}
	
	@Override
	public void setRequestProperty(String key, String val) 
	{
		if (debug) {
			String.format("HttpsConnectionIml.setRequestProperty::::%s:::%s", key,val);			
		}
		urlConnection.setRequestProperty(key, val);
	}	
}
