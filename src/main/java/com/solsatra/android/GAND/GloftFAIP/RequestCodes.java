package com.solsatra.android.GAND.GloftFAIP;

/** The request codes under which ProfileService answers ProfileManager. */
class RequestCodes
{
    static final int sequence61 = 61; // update (set or merge)
    static final int sequence62 = 62; // get
    static final int sequence64 = 64; // delete
}
