/*
 * Writes twenty entries to LicenseManager's SharedPreferences under twenty consecutive
 * string-resource keys, then commits and calls onIdentitySaved. Four of the entries hold the first
 * to fourth identity values from LicenseManager; the other sixteen hold new values from the
 * nextRandomToken methods, each built from fresh random numbers and the token seed and passed
 * through the encoder's encrypt2. Every call replaces all sixteen generated values, while the four
 * identity entries are rewritten with whatever LicenseManager returns at that moment.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.SharedPreferences;

public class IdentityPrefs {
    /**
     * Concatenates a random long, the token seed and two random ints with the same separator
     * string resource between them, then encrypts the result with encrypt2. Example: long 42, seed
     * "s" and ints 7 and -3 give "42" + sep + "s" + sep + "7" + sep + "-3". Each call draws three
     * new values from the shared Random, so results differ from call to call.
     */
    private static String nextRandomToken1()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    /**
     * Same body as nextRandomToken1; each of the sixteen methods draws its own random values when
     * called.
     */
    private static String nextRandomToken2()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken3()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken4()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken5()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken6()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken7()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken8()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    /**
     * Same construction again; only the order of calls in saveIdentity decides which key gets
     * which generated value.
     */
    private static String nextRandomToken9()  { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken10() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken11() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken12() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken13() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken14() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    private static String nextRandomToken15() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }
    /**
     * Last of the sixteen identical generators; it fills the final key in saveIdentity.
     */
    private static String nextRandomToken16() { return LicenseManager.getInstance().getEncoder().encrypt2(LicenseManager.getInstance().getRandom().nextLong() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getTokenSeed() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt() + LicenseManager.getInstance().getString(2131231595) + LicenseManager.getInstance().getRandom().nextInt()); }

    /**
     * Key and value arguments are evaluated in order, so the shared Random is advanced in the same
     * sequence on every call: three draws per generated token, forty-eight in all.
     */
    public static void saveIdentity() {
        if (LicenseManager.identityFlag) {}
        // Nothing reaches storage until commit; the puts below only stage values in the editor.
        SharedPreferences.Editor editor = LicenseManager.getInstance().getSharedPreferences().edit();
        // The first three keys in the block get generated values.
        editor.putString(LicenseManager.getInstance().getString(2131231575), nextRandomToken1());
        editor.putString(LicenseManager.getInstance().getString(2131231576), nextRandomToken2());
        editor.putString(LicenseManager.getInstance().getString(2131231577), nextRandomToken3());
        // The fourth key holds the first identity value, unencrypted here unless getFirstIdentity
        // already returns it in that form.
        editor.putString(LicenseManager.getInstance().getString(2131231578), LicenseManager.getInstance().getFirstIdentity());
        editor.putString(LicenseManager.getInstance().getString(2131231579), nextRandomToken4());
        editor.putString(LicenseManager.getInstance().getString(2131231580), nextRandomToken5());
        editor.putString(LicenseManager.getInstance().getString(2131231581), nextRandomToken6());
        editor.putString(LicenseManager.getInstance().getString(2131231582), nextRandomToken7());
        // The ninth key holds the second identity value.
        editor.putString(LicenseManager.getInstance().getString(2131231583), LicenseManager.getInstance().getSecondIdentity());
        editor.putString(LicenseManager.getInstance().getString(2131231584), nextRandomToken8());
        editor.putString(LicenseManager.getInstance().getString(2131231585), nextRandomToken9());
        // The twelfth key holds the third identity value.
        editor.putString(LicenseManager.getInstance().getString(2131231586), LicenseManager.getInstance().getThirdIdentity());
        editor.putString(LicenseManager.getInstance().getString(2131231587), nextRandomToken10());
        editor.putString(LicenseManager.getInstance().getString(2131231588), nextRandomToken11());
        editor.putString(LicenseManager.getInstance().getString(2131231589), nextRandomToken12());
        editor.putString(LicenseManager.getInstance().getString(2131231590), nextRandomToken13());
        editor.putString(LicenseManager.getInstance().getString(2131231591), nextRandomToken14());
        editor.putString(LicenseManager.getInstance().getString(2131231592), nextRandomToken15());
        // The nineteenth key holds the fourth identity value, and the twentieth, written next,
        // gets a generated one.
        editor.putString(LicenseManager.getInstance().getString(2131231593), LicenseManager.getInstance().getFourthIdentity());
        editor.putString(LicenseManager.getInstance().getString(2131231594), nextRandomToken16());
        // commit writes synchronously and returns a success flag that is not checked, so
        // onIdentitySaved runs after the write whether or not it succeeded.
        editor.commit();
        LicenseManager.getInstance().onIdentitySaved();
    }
}
