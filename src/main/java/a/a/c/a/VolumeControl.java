package a.a.c.a;

/**
 * Volume control of a player: a level from 0 to 100.
 */
public interface VolumeControl
{
	int getLevel();

	/** Sets the level, kept within 0..100, and returns it. */
	int setLevel(int level);
}
