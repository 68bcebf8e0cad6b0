package a.a.c;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

/**
 * A player over Android's MediaPlayer. States: 100 unrealized, 200 realized (data source set),
 * 300 prefetched (prepared, or stopped), 400 started, 0 closed. Times are in microseconds. The
 * player is its own volume, tempo and rate control; tempo and rate set the playback speed.
 * Failures of the MediaPlayer come out as runtime exceptions, which the sound code catches.
 */
public class Player implements Controllable, a.a.c.a.VolumeControl, a.a.c.a.TempoControl, a.a.c.a.RateControl, MediaPlayer.OnCompletionListener
{
	public static final int CLOSED = 0, UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400;

	/** The file the player reads. */
	public final String path;
	public final String type;
	MediaPlayer player;
	private int state = UNREALIZED;
	/** Times to play on each start; -1 loops until stopped. */
	private int loopCount = 1;
	private int playsLeft;
	private int level = 100;
	private int tempo = 120000;
	private int rate = 100000;

	Player(String path, String type)
	{
		this.path = path;
		this.type = type;
	}

	/** Realize: a MediaPlayer on the file. */
	public void realize()
	{
		if (state == UNREALIZED)
		{
			player = new MediaPlayer();
			try
			{
				player.setDataSource(path);
			}
			catch (java.io.IOException ex)
			{
				throw new IllegalStateException(ex);
			}
			player.setOnCompletionListener(this);
			player.setVolume(level / 100f, level / 100f);
			state = REALIZED;
		}
	}

	/** Prefetch: the MediaPlayer is prepared. */
	public void prefetch()
	{
		realize();
		if (state == REALIZED)
		{
			try
			{
				player.prepare();
			}
			catch (java.io.IOException ex)
			{
				throw new IllegalStateException(ex);
			}
			state = PREFETCHED;
		}
	}

	public void start()
	{
		prefetch();
		if (state == PREFETCHED)
		{
			playsLeft = loopCount;
			player.setLooping(loopCount == -1);
			player.start();
			state = STARTED;
			applySpeed();
		}
	}

	/** Stops where it is; start goes on from there. */
	public void stop()
	{
		if (state == STARTED)
		{
			player.pause();
			state = PREFETCHED;
		}
	}

	public void close()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		state = CLOSED;
	}

	public int getState()
	{
		return state;
	}

	/** -1 loops, otherwise the number of times a start plays the sound. */
	public void setLoopCount(int count)
	{
		loopCount = count;
	}

	/** Seeks to a time in microseconds. */
	public void setMediaTime(long time)
	{
		prefetch();
		player.seekTo((int) (time / 1000));
	}

	/** The media time in microseconds, -1 before the player is prefetched. */
	public long getMediaTime()
	{
		return state >= PREFETCHED ? player.getCurrentPosition() * 1000L : -1L;
	}

	/** Starts at that volume and rate; MediaPlayer has no priority between players. */
	public void start(int volume, int priority, int rate)
	{
		setLevel(volume);
		setRate(rate);
		start();
	}

	public Object getControl(String name)
	{
		return "VolumeControl".equals(name) || "TempoControl".equals(name) || "RateControl".equals(name) ? this : null;
	}

	public int getLevel()
	{
		return level;
	}

	public int setLevel(int value)
	{
		level = value < 0 ? 0 : value > 100 ? 100 : value;
		if (player != null)
		{
			player.setVolume(level / 100f, level / 100f);
		}
		return level;
	}

	public int setTempo(int value)
	{
		tempo = value;
		applySpeed();
		return tempo;
	}

	public int getTempo()
	{
		return tempo;
	}

	public int setRate(int value)
	{
		rate = value;
		applySpeed();
		return rate;
	}

	public int getRate()
	{
		return rate;
	}

	/** A sound that ends plays again while it has plays left; then the player is prefetched. */
	public void onCompletion(MediaPlayer mp)
	{
		if (state == STARTED && --playsLeft > 0)
		{
			player.seekTo(0);
			player.start();
		}
		else if (state == STARTED && loopCount != -1)
		{
			state = PREFETCHED;
		}
	}

	/** A speed set before the start would start the MediaPlayer, so it is set only while started. */
	private void applySpeed()
	{
		float speed = rate / 100000f * tempo / 120000f;
		if (state == STARTED && speed > 0 && speed != 1f)
		{
			player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		}
	}
}
