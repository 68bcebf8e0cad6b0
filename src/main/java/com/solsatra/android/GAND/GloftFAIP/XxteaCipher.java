/*
 * Static in-place block cipher over int arrays in the XXTEA form: encrypt and decrypt both modify
 * and return v. A null v or k gives null. Arrays shorter than two ints are returned untouched. A
 * key shorter than four ints is zero-padded into a new array, and only the first four key words
 * are ever indexed.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class XxteaCipher
{
    public static int[] encrypt(int[] v, int[] k)
    {
        int z = 0,
        y = 0,
        sum = 0,
        e = 0,
        DELTA = 0x9e3779b9;
        int n=0;

        int p=0,
        q=0;

        if(null == v)
            return null;
        else if(null == k)
            return null;

        n = v.length - 1;

        if(n < 1)
            return v;

        if(k.length < 4)
        {
            int[] key = new int[4];

            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        z = v[n];
        y = v[0];
        sum = 0;
        e = 0;

        // Using unsigned right shift to achieve shift technique similar to C language while doing bitwise operation on
        // negative integers
        q = 6 + 52/(n+1);

        // The round count falls as arrays grow: 2 words give 6 + 26 = 32 rounds, while 10 words
        // give 6 + 5 = 11 rounds.
        while(0 < (q--))
        {
            sum += DELTA;
            e = (sum >>> 2) & 3;
            for(p=0; p<n; p++)
            {
                y = v[p+1];
                // Java int addition wraps modulo 2^32, and the mask keeps all 32 bits, so each
                // word mixes with its updated left neighbour z and its original right neighbour y.
                v[p] = (z = (v[p] + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z)))) & 0xFFFFFFFF;
            }
            y = v[0];
            // After the loop p equals n, so the last word's key index is computed with p = n.
            v[n] = (z = (v[n] + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z)))) & 0xFFFFFFFF;
        }
        return v;
    }

    public static int[] decrypt(int[] v, int[] k)
    {
        int z = 0,
        y = 0,
        sum = 0,
        e = 0,
        DELTA = 0x9e3779b9;
        int n =0;
        int p=0, q=0;

        if(null == v)
            return null;
        else if(null == k)
            return null;

        n = v.length - 1;

        if(n < 1)
            return v;

        if(k.length < 4)
        {
            int[] key = new int[4];

            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        z = v[n];
        y = v[0];
        q = 6 + 52/(n+1);
        // Starts from the sum that encryption reaches after q rounds, wrapping in 32 bits, and
        // subtracts DELTA each round until it reaches zero. The same q rounds therefore run in
        // reverse.
        sum = (q * DELTA);

        while(sum != 0)
        {
            e = (sum >>> 2) & 3;
            // Undoes the words from last to first, the reverse of encrypt's order; each step uses
            // the just-restored word as y.
            for(p = n; p>0; p--)
            {
                z = v[p-1];
                y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
            }
            z = v[n];
            y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
            sum = sum + (-DELTA);

        }
        return v;
    }
}
