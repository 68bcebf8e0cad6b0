package com.solsatra.android.GAND.GloftFAIP;

/** The request codes under which ProfileService answers ProfileManager. */
class RequestCodes
{
    static final int UPDATE_PROFILE = 61; // set or merge
    static final int GET_PROFILE = 62;
    static final int DELETE_PROFILE = 64;
}
