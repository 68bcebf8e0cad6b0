/*
 * Checks the game's licence on the device and asks the licence server for a missing one.
 * isLicenseValid compares the product id and ANDROID_ID stored in the "license" preferences with
 * the current ones, then verifies the stored licence. restoreLicense sends the same identities to
 * the server, keeps the licence it answers with and records why a restore failed for getErrorCode.
 * Both paths end in isSigned, which verifies an RSA signature over "product:device". The
 * constructor publishes itself through getInstance, which returns null until one exists and the
 * latest one after.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

/**
 * The game's licence: one stored on the device, or one that the licence server restores. A licence
 * is the licence server's signature of the product and the device, checked with the public key in
 * res/raw/pbkey; the licence server is asked at the license.url setting.
 */
public class LicenseManager {
    static final int ERROR_NO_CONNECTION = 1;
    static final int ERROR_INVALID_LICENSE = 3;
    static String productId;
    static String igpCode;
    static String gameVersion;
    /** Set once a licence has been saved in this process. */
    static boolean identityFlag;
    private static LicenseManager instance;

    final SolsatraDRM drm;
    private final Random random = new Random();
    private StringEncrypter encoder;
    /**
     * Set by each isLicenseValid call (null when nothing is stored) and by an OK answer;
     * getFourthIdentity returns it.
     */
    private String license;
    /**
     * Only restoreLicense sets this, so it stays 0 until the first restore.
     */
    private int errorCode;

    LicenseManager(SolsatraDRM drm) {
        this.drm = drm;
        instance = this;
    }

    static LicenseManager getInstance() {
        return instance;
    }

    /** Whether the stored licence is this product's on this device, signed by the licence server. */
    boolean isLicenseValid() {
        SharedPreferences prefs = getSharedPreferences();
        license = prefs.getString(getString(2131231593), null);
        // String.valueOf keeps the current identities non-null, so a missing stored value just
        // fails equals; && checks the signature only when both identities match.
        return getFirstIdentity().equals(prefs.getString(getString(2131231578), null))
                && getSecondIdentity().equals(prefs.getString(getString(2131231583), null))
                && isSigned(license);
    }

    /** Asks the licence server for this device's licence; its answer is "OK <licence>" or "REFUSED <error code>". */
    boolean restoreLicense() {
        try {
            URL url = new URL(System.getProperty("license.url", "https://license.example/restore")
                    + "?product=" + URLEncoder.encode(getFirstIdentity(), "UTF-8")
                    + "&igp=" + URLEncoder.encode(String.valueOf(igpCode), "UTF-8")
                    + "&version=" + URLEncoder.encode(getThirdIdentity(), "UTF-8")
                    + "&device=" + URLEncoder.encode(getSecondIdentity(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String[] answer;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // A reply of "OK abc" splits into ["OK", "abc"]. An empty reply, a missing second
                // word or a non-numeric code throws, and the catch reports ERROR_NO_CONNECTION.
                answer = in.readLine().trim().split(" ");
            }
            if (answer[0].equals("OK")) {
                license = answer[1];
                // Set before the check, so a signature that fails to verify reports 3; the value
                // is left as 3 on success too.
                errorCode = ERROR_INVALID_LICENSE;
                return isSigned(license);
            }
            // Any first word other than OK is read as a refusal: "REFUSED 5" gives error code 5.
            errorCode = Integer.parseInt(answer[1]);
        } catch (Exception e) {
            errorCode = ERROR_NO_CONNECTION;
        }
        return false;
    }

    void saveLicense() {
        IdentityPrefs.saveIdentity();
    }

    int getErrorCode() {
        return errorCode;
    }

    private boolean isSigned(String license) {
        // The key is read from the resource on each call. Any failure, such as a bad key or
        // undecodable licence text, returns false.
        try (InputStream in = drm.getResources().openRawResource(R$raw.pbkey)) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes())));
            // The signed message for product "p1" on device "abc" is the UTF-8 bytes of "p1:abc".
            signature.update((getFirstIdentity() + ":" + getSecondIdentity()).getBytes("UTF-8"));
            return signature.verify(Base64Codec.decode(license));
        } catch (Exception e) {
            return false;
        }
    }

    SharedPreferences getSharedPreferences() {
        return drm.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    String getString(int id) {
        return drm.getString(id);
    }

    Random getRandom() {
        return random;
    }

    String getTokenSeed() {
        return getSecondIdentity();
    }

    StringEncrypter getEncoder() {
        // Built once from the device id; later calls reuse this encoder.
        if (encoder == null) {
            encoder = new StringEncrypter(getTokenSeed());
        }
        return encoder;
    }

    String getFirstIdentity() {
        // A productId that was never set becomes the text "null", not null.
        return String.valueOf(productId);
    }

    String getSecondIdentity() {
        return String.valueOf(Settings.Secure.getString(drm.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    String getThirdIdentity() {
        return String.valueOf(gameVersion);
    }

    String getFourthIdentity() {
        return license;
    }

    void onIdentitySaved() {
        identityFlag = true;
    }
}
