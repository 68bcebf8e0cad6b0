package a.a.c.a;

/**
 * Rate control of a player, in thousandths of a percent (100000 plays at normal speed).
 */
public interface RateControl
{
	/** Sets the rate and returns the one now in use. */
	int setRate(int rate);

	int getRate();
}
