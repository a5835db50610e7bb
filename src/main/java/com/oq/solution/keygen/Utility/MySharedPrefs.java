package com.oq.solution.keygen.Utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one private preferences file. The key constants name what the app stores;
 * the app lock password's key is CommonUtils.APP_PASSWORD.
 */
public class MySharedPrefs {

    private static final String PREFS_NAME = "keygen_prefs";

    // Retailer id from the login reply, sent as retailer_id
    public static final String RETAILER_ID = "RETAILER_ID";
    // The signed-in username, sent as username
    public static final String userid = "userid";
    public static final String EMI_COUNT = "EMI_COUNT";
    // The last generated code, shown by Code
    public static final String GENERATECODE = "GENERATECODE";
    // Day ("yyyy-MM-dd") the EMI due count was last fetched
    public static final String CurrentDate = "CurrentDate";
    public static final String available_pts = "available_pts";
    public static final String RETAILER_QR_UPDATE = "RETAILER_QR_UPDATE";
    public static final String RETAILER_QR_PIC = "RETAILER_QR_PIC";

    public static String getStringValue(String key, String defaultValue, Context context) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setStringValue(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
