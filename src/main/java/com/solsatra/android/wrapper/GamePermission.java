/*
 * Runs the game's runtime permission flow in its own activity. onCreate reads permission names
 * from the "permission" extra, stores a language index, and keeps only names that are not granted
 * yet and whose AppUtils level is above zero. Requests and explanation dialogs are posted to the
 * activity held in currentScreen. onRequestPermissionsResult records each answer in AppUtils and
 * in a persisted denial flag per permission, then checkPendingPermissions either asks again or
 * finishes with result -1 (Activity.RESULT_OK). If AppUtils.started is false, the activity only
 * relaunches the package's Start activity.
 */
package com.solsatra.android.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.game.MusicActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * State lives in static fields, so each new instance of this activity overwrites what the previous
 * one left there.
 */
public class GamePermission extends MusicActivity {

    /**
     * Set to false in onCreate after the request flow starts; nothing in this class sets it to
     * true.
     */
    public static boolean resumed             = false;
    /**
     * Set in onCreate before any request is posted. The three ...OnUiThread methods dereference
     * it, so calling them before that throws a NullPointerException.
     */
    public static Activity currentScreen      = null;

    /**
     * Index into languageCodes and into the rows of localeResourceIds. handlePermissionRequest
     * sets it and falls back to 0 (EN) when no code matches.
     */
    public static int languageIndex            = 0;
    /**
     * A code's position is its row in localeResourceIds. handlePermissionRequest maps locale names
     * such as KO, JA, ZH and ES onto these spellings before it searches.
     */
    public static String[] languageCodes       = {"EN", "FR", "DE", "IT", "SP", "JP", "KR", "BR", "PT", "RU","PL", "TR", "AR", "TH","VI","SC","ES_LATAM","CN"};
    // one row of string resource ids per entry of languageCodes
    public static int[][] localeResourceIds = new int[][]{{2131230755, 2131231403, 2131230791, 2131230809, 2131230827, 2131230845, 2131230863,
            2131230881, 2131230899, 2131230917, 2131230935, 2131230971, 2131230989, 2131231007, 2131231025, 2131231043,
            2131231061, 2131231097, 2131231115, 2131231133, 2131231151, 2131231169, 2131231187, 2131231223, 2131231241,
            2131231259, 2131231277, 2131231295, 2131231313, 2131231331, 2131231367, 2131231385, 2131230953, 2131231079,
            2131231205, 2131231349, 2131231457, 2131231439, 2131231421, 2131231511, 2131231493, 2131231475, 2131231529,
            2131231547},
            {2131230756, 2131231404, 2131230792, 2131230810, 2131230828, 2131230846, 2131230864, 2131230882, 2131230900,
            2131230918, 2131230936, 2131230972, 2131230990, 2131231008, 2131231026, 2131231044, 2131231062, 2131231098,
            2131231116, 2131231134, 2131231152, 2131231170, 2131231188, 2131231224, 2131231242, 2131231260, 2131231278,
            2131231296, 2131231314, 2131231332, 2131231368, 2131231386, 2131230954, 2131231080, 2131231206, 2131231350,
            2131231458, 2131231440, 2131231422, 2131231512, 2131231494, 2131231476, 2131231530, 2131231548},
            {2131230757, 2131231405, 2131230793, 2131230811, 2131230829, 2131230847, 2131230865, 2131230883, 2131230901,
            2131230919, 2131230937, 2131230973, 2131230991, 2131231009, 2131231027, 2131231045, 2131231063, 2131231099,
            2131231117, 2131231135, 2131231153, 2131231171, 2131231189, 2131231225, 2131231243, 2131231261, 2131231279,
            2131231297, 2131231315, 2131231333, 2131231369, 2131231387, 2131230955, 2131231081, 2131231207, 2131231351,
            2131231459, 2131231441, 2131231423, 2131231513, 2131231495, 2131231477, 2131231531, 2131231549},
            {2131230758, 2131231406, 2131230794, 2131230812, 2131230830, 2131230848, 2131230866, 2131230884, 2131230902,
            2131230920, 2131230938, 2131230974, 2131230992, 2131231010, 2131231028, 2131231046, 2131231064, 2131231100,
            2131231118, 2131231136, 2131231154, 2131231172, 2131231190, 2131231226, 2131231244, 2131231262, 2131231280,
            2131231298, 2131231316, 2131231334, 2131231370, 2131231388, 2131230956, 2131231082, 2131231208, 2131231352,
            2131231460, 2131231442, 2131231424, 2131231514, 2131231496, 2131231478, 2131231532, 2131231550},
            {2131230759, 2131231407, 2131230795, 2131230813, 2131230831, 2131230849, 2131230867, 2131230885, 2131230903,
            2131230921, 2131230939, 2131230975, 2131230993, 2131231011, 2131231029, 2131231047, 2131231065, 2131231101,
            2131231119, 2131231137, 2131231155, 2131231173, 2131231191, 2131231227, 2131231245, 2131231263, 2131231281,
            2131231299, 2131231317, 2131231335, 2131231371, 2131231389, 2131230957, 2131231083, 2131231209, 2131231353,
            2131231461, 2131231443, 2131231425, 2131231515, 2131231497, 2131231479, 2131231533, 2131231551},
            {2131230760, 2131231408, 2131230796, 2131230814, 2131230832, 2131230850, 2131230868, 2131230886, 2131230904,
            2131230922, 2131230940, 2131230976, 2131230994, 2131231012, 2131231030, 2131231048, 2131231066, 2131231102,
            2131231120, 2131231138, 2131231156, 2131231174, 2131231192, 2131231228, 2131231246, 2131231264, 2131231282,
            2131231300, 2131231318, 2131231336, 2131231372, 2131231390, 2131230958, 2131231084, 2131231210, 2131231354,
            2131231462, 2131231444, 2131231426, 2131231516, 2131231498, 2131231480, 2131231534, 2131231552},
            {2131230761, 2131231409, 2131230797, 2131230815, 2131230833, 2131230851, 2131230869, 2131230887, 2131230905,
            2131230923, 2131230941, 2131230977, 2131230995, 2131231013, 2131231031, 2131231049, 2131231067, 2131231103,
            2131231121, 2131231139, 2131231157, 2131231175, 2131231193, 2131231229, 2131231247, 2131231265, 2131231283,
            2131231301, 2131231319, 2131231337, 2131231373, 2131231391, 2131230959, 2131231085, 2131231211, 2131231355,
            2131231463, 2131231445, 2131231427, 2131231517, 2131231499, 2131231481, 2131231535, 2131231553},
            {2131230762, 2131231410, 2131230798, 2131230816, 2131230834, 2131230852, 2131230870, 2131230888, 2131230906,
            2131230924, 2131230942, 2131230978, 2131230996, 2131231014, 2131231032, 2131231050, 2131231068, 2131231104,
            2131231122, 2131231140, 2131231158, 2131231176, 2131231194, 2131231230, 2131231248, 2131231266, 2131231284,
            2131231302, 2131231320, 2131231338, 2131231374, 2131231392, 2131230960, 2131231086, 2131231212, 2131231356,
            2131231464, 2131231446, 2131231428, 2131231518, 2131231500, 2131231482, 2131231536, 2131231554},
            {2131230763, 2131231411, 2131230799, 2131230817, 2131230835, 2131230853, 2131230871, 2131230889, 2131230907,
            2131230925, 2131230943, 2131230979, 2131230997, 2131231015, 2131231033, 2131231051, 2131231069, 2131231105,
            2131231123, 2131231141, 2131231159, 2131231177, 2131231195, 2131231231, 2131231249, 2131231267, 2131231285,
            2131231303, 2131231321, 2131231339, 2131231375, 2131231393, 2131230961, 2131231087, 2131231213, 2131231357,
            2131231465, 2131231447, 2131231429, 2131231519, 2131231501, 2131231483, 2131231537, 2131231555},
            {2131230764, 2131231412, 2131230800, 2131230818, 2131230836, 2131230854, 2131230872, 2131230890, 2131230908,
            2131230926, 2131230944, 2131230980, 2131230998, 2131231016, 2131231034, 2131231052, 2131231070, 2131231106,
            2131231124, 2131231142, 2131231160, 2131231178, 2131231196, 2131231232, 2131231250, 2131231268, 2131231286,
            2131231304, 2131231322, 2131231340, 2131231376, 2131231394, 2131230962, 2131231088, 2131231214, 2131231358,
            2131231466, 2131231448, 2131231430, 2131231520, 2131231502, 2131231484, 2131231538, 2131231556},
            {2131230765, 2131231413, 2131230801, 2131230819, 2131230837, 2131230855, 2131230873, 2131230891, 2131230909,
            2131230927, 2131230945, 2131230981, 2131230999, 2131231017, 2131231035, 2131231053, 2131231071, 2131231107,
            2131231125, 2131231143, 2131231161, 2131231179, 2131231197, 2131231233, 2131231251, 2131231269, 2131231287,
            2131231305, 2131231323, 2131231341, 2131231377, 2131231395, 2131230963, 2131231089, 2131231215, 2131231359,
            2131231467, 2131231449, 2131231431, 2131231521, 2131231503, 2131231485, 2131231539, 2131231557},
            {2131230766, 2131231414, 2131230802, 2131230820, 2131230838, 2131230856, 2131230874, 2131230892, 2131230910,
            2131230928, 2131230946, 2131230982, 2131231000, 2131231018, 2131231036, 2131231054, 2131231072, 2131231108,
            2131231126, 2131231144, 2131231162, 2131231180, 2131231198, 2131231234, 2131231252, 2131231270, 2131231288,
            2131231306, 2131231324, 2131231342, 2131231378, 2131231396, 2131230964, 2131231090, 2131231216, 2131231360,
            2131231468, 2131231450, 2131231432, 2131231522, 2131231504, 2131231486, 2131231540, 2131231558},
            {2131230767, 2131231415, 2131230803, 2131230821, 2131230839, 2131230857, 2131230875, 2131230893, 2131230911,
            2131230929, 2131230947, 2131230983, 2131231001, 2131231019, 2131231037, 2131231055, 2131231073, 2131231109,
            2131231127, 2131231145, 2131231163, 2131231181, 2131231199, 2131231235, 2131231253, 2131231271, 2131231289,
            2131231307, 2131231325, 2131231343, 2131231379, 2131231397, 2131230965, 2131231091, 2131231217, 2131231361,
            2131231469, 2131231451, 2131231433, 2131231523, 2131231505, 2131231487, 2131231541, 2131231559},
            {2131230768, 2131231416, 2131230804, 2131230822, 2131230840, 2131230858, 2131230876, 2131230894, 2131230912,
            2131230930, 2131230948, 2131230984, 2131231002, 2131231020, 2131231038, 2131231056, 2131231074, 2131231110,
            2131231128, 2131231146, 2131231164, 2131231182, 2131231200, 2131231236, 2131231254, 2131231272, 2131231290,
            2131231308, 2131231326, 2131231344, 2131231380, 2131231398, 2131230966, 2131231092, 2131231218, 2131231362,
            2131231470, 2131231452, 2131231434, 2131231524, 2131231506, 2131231488, 2131231542, 2131231560},
            {2131230769, 2131231417, 2131230805, 2131230823, 2131230841, 2131230859, 2131230877, 2131230895, 2131230913,
            2131230931, 2131230949, 2131230985, 2131231003, 2131231021, 2131231039, 2131231057, 2131231075, 2131231111,
            2131231129, 2131231147, 2131231165, 2131231183, 2131231201, 2131231237, 2131231255, 2131231273, 2131231291,
            2131231309, 2131231327, 2131231345, 2131231381, 2131231399, 2131230967, 2131231093, 2131231219, 2131231363,
            2131231471, 2131231453, 2131231435, 2131231525, 2131231507, 2131231489, 2131231543, 2131231561},
            {2131230770, 2131231418, 2131230806, 2131230824, 2131230842, 2131230860, 2131230878, 2131230896, 2131230914,
            2131230932, 2131230950, 2131230986, 2131231004, 2131231022, 2131231040, 2131231058, 2131231076, 2131231112,
            2131231130, 2131231148, 2131231166, 2131231184, 2131231202, 2131231238, 2131231256, 2131231274, 2131231292,
            2131231310, 2131231328, 2131231346, 2131231382, 2131231400, 2131230968, 2131231094, 2131231220, 2131231364,
            2131231472, 2131231454, 2131231436, 2131231526, 2131231508, 2131231490, 2131231544, 2131231562},
            {2131230771, 2131231419, 2131230807, 2131230825, 2131230843, 2131230861, 2131230879, 2131230897, 2131230915,
            2131230933, 2131230951, 2131230987, 2131231005, 2131231023, 2131231041, 2131231059, 2131231077, 2131231113,
            2131231131, 2131231149, 2131231167, 2131231185, 2131231203, 2131231239, 2131231257, 2131231275, 2131231293,
            2131231311, 2131231329, 2131231347, 2131231383, 2131231401, 2131230969, 2131231095, 2131231221, 2131231365,
            2131231473, 2131231455, 2131231437, 2131231527, 2131231509, 2131231491, 2131231545, 2131231563},
            {2131230772, 2131231420, 2131230808, 2131230826, 2131230844, 2131230862, 2131230880, 2131230898, 2131230916,
            2131230934, 2131230952, 2131230988, 2131231006, 2131231024, 2131231042, 2131231060, 2131231078, 2131231114,
            2131231132, 2131231150, 2131231168, 2131231186, 2131231204, 2131231240, 2131231258, 2131231276, 2131231294,
            2131231312, 2131231330, 2131231348, 2131231384, 2131231402, 2131230970, 2131231096, 2131231222, 2131231366,
            2131231474, 2131231456, 2131231438, 2131231528, 2131231510, 2131231492, 2131231546, 2131231564}};

    public static boolean permissionFlag = false;

    /**
     * Filled by handlePermissionRequest. checkPendingPermissions reads it after every result and
     * refilters it against current grants without reassigning it.
     */
    public static String[] pendingPermissions = null;

    /**
     * Keeps an input name only if it is not granted yet, is one of six recognised permissions, and
     * has an AppUtils level strictly greater than level. With level 0, a permission whose level is
     * 0 or below is never asked for. Unrecognised names are dropped and duplicates are kept.
     * Returns null rather than an empty array when nothing qualifies, when permissions is null, or
     * when a check throws.
     */
    public String[] filterUngrantedPermissions(String[] permissions, int level) {
        String[] array = null;
        List list = new ArrayList();
        try {
            if (permissions != null) {
                for (String permission : permissions) {
                    // A granted permission is skipped whatever its level is.
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                            if (AppUtils.phoneStatePermissionLevel > level)
                               list.add(Manifest.permission.READ_PHONE_STATE);
                        } 
                        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (AppUtils.storagePermissionLevel > level)
                                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } 
                        if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (AppUtils.locationPermissionLevel > level)
                                list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        } 
                        if (permission.equals(Manifest.permission.SEND_SMS)) {
                            if (AppUtils.smsPermissionLevel > level)
                                list.add(Manifest.permission.SEND_SMS);
                        } 
                        if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                            if (AppUtils.accountsPermissionLevel > level)
                                list.add(Manifest.permission.GET_ACCOUNTS);
                        } 
                        if (permission.equals(Manifest.permission.CAMERA)) {
                            if (AppUtils.cameraPermissionLevel > level)
                                list.add(Manifest.permission.CAMERA);
                        } 
                    } 
                } 
            } 
            // Callers test for null to mean that nothing is left to ask for.
            array = list.size() > 0 ? (String[]) list.toArray(new String[list.size()]) : null;
        } catch (Exception exception) {}
        return array;
    }

    /**
     * Does nothing for a null array. Otherwise it sets languageIndex, stores the ungranted subset
     * in pendingPermissions, and then requests that subset, requests the whole input again, or
     * finishes.
     */
    public void handlePermissionRequest(String[] permissions) {
        if (permissions != null) {
            String language = null;
            try {
                // saved game language first, else the system locale, mapped to a code of languageCodes
                language = AppUtils.loadPreference("save_game_language", "", this.getPackageName());
                // For a saved language, only ZH and ZT are remapped. Any other saved value must
                // already match a languageCodes entry, or the index falls back to 0.
                if (language != null && !language.equals("")) {
                    language = language.toUpperCase();
                    if (language.equals("ZH")) {
                        language = "SC";
                    }
                    if (language.equals("ZT")) {
                        language = "CN";
                    }
                } else {
                    // Device locale path, for example: zh with country TW gives CN, zh elsewhere
                    // gives SC, pt with BR gives BR, other pt stays PT, and es gives SP for any
                    // country.
                    language = AppUtils.getDeviceLanguage().toUpperCase();
                    if (language.equals("KO")) {
                        language = "KR";
                    }
                    if (language.equals("JA")) {
                        language = "JP";
                    }
                    if (language.equals("ZH")) {
                        String country = AppUtils.getDeviceCountry();
                        if (country.toUpperCase().equals("TW")) {
                            language = "CN";
                        } else language = "SC";
                    }
                    if (language.equals("ES")) {
                        language = "SP";
                    }
                    if (language.equals("EC")) {
                        language = "ES_LATAM";
                    }
                    if (language.equals("PT")) {
                        String country = AppUtils.getDeviceCountry();
                        if (country.toUpperCase().equals("BR")) {
                            language = "BR";
                        }
                    }
                }
            } catch (Exception exception) { language = "EN"; }
            // If the preference or locale lookup throws, language is EN. A code that is not
            // listed, such as NL, matches nothing and ends at index 0.
            GamePermission.languageIndex = -1;
            for (int i = 0; i < languageCodes.length; i++) {
                // The match is exact and case-sensitive, which is why language is upper-cased
                // above.
                if (language.equals(languageCodes[i])) {
                    GamePermission.languageIndex = i;
                    break;
                }
            }
            if (GamePermission.languageIndex == -1)
            {
                GamePermission.languageIndex = 0;
            }
            GamePermission.pendingPermissions = null;
            // Level 0: only permissions with a positive AppUtils level can end up pending.
            GamePermission.pendingPermissions = filterUngrantedPermissions(permissions, 0);
            // The pending list is requested when at least one entry is recorded as denied and may
            // show no rationale. Otherwise the full input is requested if none of its entries is
            // in that state. Otherwise the activity finishes.
            if (GamePermission.pendingPermissions != null && !nonePermanentlyDenied(GamePermission.pendingPermissions))
            {
                requestOnUiThread(GamePermission.pendingPermissions);
            } else {
                if (nonePermanentlyDenied(permissions))
                {
                    retryOnUiThread(permissions);
                } else {
                    // -1 is Activity.RESULT_OK, so the caller receives the success code on this
                    // path as well.
                    setResult(-1);
                    finish();
                }
            }
        }
    }

    // false as soon as one permission was denied before and no rationale may be shown for it
    public boolean nonePermanentlyDenied(String[] permissions) {
        // An empty array returns true, because the loop never runs.
        boolean retVal = false;
        for (int i = 0; i < permissions.length; ++i) {
            // This flag is written per permission name by onRequestPermissionsResult. Its default
            // of false means a permission that was never answered never counts as permanently
            // denied.
            boolean requested = AppUtils.readBoolean("game_permission_denied", false, permissions[i]);
            if (!shouldShowRequestPermissionRationale(permissions[i]) && requested) {
                return retVal;
            }
        }
        retVal = true;
        return retVal;
    }

    /**
     * Posts the system request task for the given names to currentScreen's UI thread.
     * retryOnUiThread posts the same task; the two differ only in which callers use them.
     */
    public void requestOnUiThread(String[] permissions) {
        currentScreen.runOnUiThread(new PermissionRequestTask(this, permissions));
    }

    public void retryOnUiThread(String[] permissions) {
        currentScreen.runOnUiThread(new PermissionRequestTask(this, permissions));
    }

    /**
     * Posts the explanation dialog instead of a request. checkPendingPermissions uses this while
     * no remaining permission is permanently denied.
     */
    public void rationaleOnUiThread(String[] permissions) {
        currentScreen.runOnUiThread(new ExplainDialogTask(this, permissions));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape is forced here and again in onResume whenever WindowOffsets.orientation is
        // non-zero, so it is reapplied after the activity comes back.
        if (WindowOffsets.orientation != 0)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // When AppUtils.started is false, no permission work is done. The package's .Start
        // activity is launched in a fresh task with StartFromOutMem set to Yes, and this activity
        // finishes.
        if (!AppUtils.started) {
            Intent intent = new Intent();
            intent.putExtra("StartFromOutMem", "Yes");
            intent.setClassName(getPackageName(), getPackageName() + ".Start");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Must be set before handlePermissionRequest, because every request path posts through
            // currentScreen.
            GamePermission.currentScreen = this;
            Intent intent = getIntent();
            // The launching intent must carry extras, or getExtras() returns null and this line
            // throws. A missing "permission" key gives null, which handlePermissionRequest
            // ignores.
            String[] permissions = intent.getExtras().getStringArray("permission");
            handlePermissionRequest(permissions);
            GamePermission.resumed = false;
        }
    }

    @Override
    protected void onDestroy() {
        // AppUtils.clearState runs on every destroy, including after the early finish in
        // onCreate's not-started branch.
        super.onDestroy();
        AppUtils.clearState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[0];
            String msg = "Permission: " + permission + " is " + ((result == PackageManager.PERMISSION_GRANTED) ? "ALLOWED" : "DENIED");
        }
        // Each of the six recognised permissions sets its AppUtils granted flag and persists the
        // denial flag under its own name, true when denied. Any other name in the result, such as
        // the follow-up permissions requested below, changes nothing here.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    AppUtils.phoneStateGranted = true;
                else 
                    AppUtils.phoneStateGranted = false;
                AppUtils.writeBoolean("game_permission_denied", !AppUtils.phoneStateGranted, permissions[i]);
            } 
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.storageGranted = true;
                    // Above API 25, a storage grant triggers a second request for
                    // READ_EXTERNAL_STORAGE with request code 0. Its answer comes back into this
                    // method and only leads to another checkPendingPermissions call.
                    if(Build.VERSION.SDK_INT > 25){
                        this.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
                        AppUtils.readExternalRequested = true;
                    }
                } else {
                    AppUtils.storageGranted = false;
                } 
                AppUtils.writeBoolean("game_permission_denied", !AppUtils.storageGranted, permissions[i]);
            } 
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.locationGranted = true;
                } else 
                    AppUtils.locationGranted = false;
                AppUtils.writeBoolean("game_permission_denied", !AppUtils.locationGranted, permissions[i]);
            } 
            if (permissions[i].equals(Manifest.permission.SEND_SMS)){
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    AppUtils.smsGranted = true;
                    // Same follow-up as for storage: READ_SMS and RECEIVE_SMS are requested
                    // together, and both requested flags are set right away, before the user
                    // answers.
                    if(Build.VERSION.SDK_INT > 25){
                        this.requestPermissions(new String[] { Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS }, 0);
                        AppUtils.readSmsRequested = true;
                        AppUtils.receiveSmsRequested = true;
                    }
                } else {
                    AppUtils.smsGranted = false;
                }
                AppUtils.writeBoolean("game_permission_denied", !AppUtils.smsGranted, permissions[i]);
            }
            if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    AppUtils.accountsGranted = true;
                else 
                    AppUtils.accountsGranted = false;
                AppUtils.writeBoolean("game_permission_denied", !AppUtils.accountsGranted, permissions[i]);
            } 
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    AppUtils.cameraGranted = true;
                else
                    AppUtils.cameraGranted = false;
                AppUtils.writeBoolean("game_permission_denied", !AppUtils.cameraGranted, permissions[i]);
            } 
        }
        // Runs after every result, including results of the follow-up requests, so the remaining
        // list is asked for again or the activity finishes.
        checkPendingPermissions();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (WindowOffsets.orientation != 0)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    /**
     * Refilters pendingPermissions against current grants. If some remain and none is permanently
     * denied, the explanation dialog is shown. If any remaining one is permanently denied, the
     * system request is posted again. If none remain, the activity finishes with RESULT_OK (-1).
     */
    public void checkPendingPermissions() {
        String[] requestedPermission = filterUngrantedPermissions(GamePermission.pendingPermissions, 0);
        if (requestedPermission != null) {
            for (int i = 0; i < requestedPermission.length; ++i) {
                String str = "Need Allow:" + requestedPermission[i];
            }
            if (nonePermanentlyDenied(requestedPermission)) {
                rationaleOnUiThread(requestedPermission);
            } else
                requestOnUiThread(requestedPermission);
        
        } else
        {
            setResult(-1);
            finish();
        }
    }

}
