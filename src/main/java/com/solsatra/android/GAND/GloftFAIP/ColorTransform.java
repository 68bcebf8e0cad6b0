package com.solsatra.android.GAND.GloftFAIP;

/**
 * A colour change that Sprite.applyPaletteFilter applies to each palette colour.
 */
public interface ColorTransform
{
    int apply(int argb);
}
