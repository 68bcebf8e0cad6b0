/*
 * Holds three static feature flags and a finished marker that markFinished sets to true.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class ConfigFlags
{
	private static boolean primaryEnabled = true;
	private static boolean secondaryEnabled = false;
	private static boolean tertiaryEnabled = true;

	private static boolean finished = false;

	static ConfigFlags instance = null;

	public static void markFinished()
	{
		finished = true;
	}
}
