package app.connection;

import app.address.MessageConnectionImpl;
import app.sensor.MotionSensorImpl;

import java.io.IOException;

public class Connector 
{
	/**
	 * Returns null for any scheme not matched below, so callers must check before use.
	 */
	public static Connection open (String conName) throws IOException
	{
		Connection handle = null;
		// Only this exact string selects the motion sensor; the result is the shared instance, not
		// a new one.
		if (conName.equals("android://sensorinfo_JSR256_acceleration")) {
			handle = MotionSensorImpl.getInstance();
		} else if (conName.startsWith("sms:") || conName.startsWith("sms:".toUpperCase())) {
			// Matches only "sms:" or "SMS:"; a mixed-case prefix such as "Sms:" falls through and
			// returns null.
			handle = new MessageConnectionImpl(conName);
		} else if (conName.startsWith("http://")) {
			// 3 = read and write
			handle = new HttpConnectionImpl(conName, 3);
		}
		else if (conName.startsWith("https://"))
		{
			handle = new HttpsConnectionImpl(conName, 3);
		}
		else if (conName.startsWith("socket://"))
		{
			// Like the HTTP branches, mode 3 asks for both read and write.
			handle = new SocketConnectionImpl(conName, 3);
		}
		
		return handle;
	}
	
	public static Connection openUnsupported(String name, int mode){
		return null;}
}
