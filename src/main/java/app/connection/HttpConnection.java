/*
 * Adds to a stream connection the HTTP response code, date and headers, plus setting the request
 * method and headers.
 */
package app.connection;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpConnection extends ContentConnection
{
	public String getHeaderField(String name);
	
	public int getHeaderFieldInt(String name, int def);
	
	public int getResponseCode() throws IOException;
	
	public long getDate();
	
	public void setRequestMethod(String method) throws ProtocolException;
	
	public void setRequestProperty(String key, String val);
}
