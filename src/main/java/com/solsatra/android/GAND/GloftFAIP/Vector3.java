/*
 * Three floats held in a public array, all zero by default or set from the constructor's arguments
 * in order.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class Vector3
{
    public float[] values;

    public Vector3()
    {
        values = new float[3];
    }
	
	public Vector3( float v1, float v2, float v3 )
	{
		values = new float[]{ v1, v2, v3 };
	}
}
