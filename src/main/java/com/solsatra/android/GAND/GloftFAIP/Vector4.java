/*
 * Four floats in a public array, all zero until set.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class Vector4
{
	public float values[] = new float[4];
}
