package com.solsatra.android.GAND.GloftFAIP;

/** The type of PaymentState's payment handler; nothing uses it beyond that field. */
class ProfileData
{
}
