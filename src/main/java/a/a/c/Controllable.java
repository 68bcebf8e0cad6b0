package a.a.c;

/**
 * Something that hands out its controls by name ("VolumeControl", "TempoControl", "RateControl").
 */
public interface Controllable
{
	/** The control of that name, or null when there is none. */
	Object getControl(String name);
}
