package com.solsatra.android.GAND.GloftFAIP;

public final class R {}
