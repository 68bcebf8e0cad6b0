package a.a.c;

import com.solsatra.android.wrapper.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The media manager: builds players for the game's sounds. Android's MediaPlayer plays from a
 * file, so each sound's bytes are written once to the app's cache folder, under a name made from
 * their content, and the player reads that file.
 */
public class Manager
{
	/** Whether the players built next stream their data; every player here reads its file. */
	static boolean streaming;
	/** The number of players the game keeps; MediaPlayer needs no pool, so it is only kept. */
	static int playerLimit;

	/** A player for the data of the stream, of that MIME type; null when the data can't be read. */
	public static Player createPlayer(InputStream in, String type)
	{
		try
		{
			byte[] data = readAll(in);
			File file = new File(AppUtils.getContext().getCacheDir(), "sound-" + Integer.toHexString(Arrays.hashCode(data)) + "-" + data.length);
			if (!file.exists())
			{
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return new Player(file.getPath(), type);
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	public static void setStreaming(boolean stream)
	{
		streaming = stream;
	}

	public static void setPlayerLimit(int limit)
	{
		playerLimit = limit;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
