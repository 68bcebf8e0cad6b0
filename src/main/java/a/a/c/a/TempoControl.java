package a.a.c.a;

/**
 * Tempo control of a player, in milli-beats per minute (120000 is the normal tempo).
 */
public interface TempoControl
{
	/** Sets the tempo and returns the one now in use. */
	int setTempo(int tempo);

	int getTempo();
}
