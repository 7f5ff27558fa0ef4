package com.apple.atve.generic;

import android.content.Context;

import com.apple.atve.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's data as the engine keeps it: one JSON object string under the entry
 * "userData" of the engine's secure storage (LunaSecureStorage). Fields: signedIn (boolean),
 * storefrontId, userAgent, pldfltcid, mzAtSsl, mzAt0, dsid (strings) and restrictions
 * {enabled (boolean), countryCode (string), mr (int), tvr (int)}. A missing or unparsable entry
 * means signed out. Missing strings read as "".
 */
public class UserData {

    private static final String TAG = "UserData";
    private static final String USER_DATA_KEY = "userData";

    private Context m_context;
    private boolean m_signedIn;
    private String  m_storeFrontId;
    private String  m_userAgent;
    private String  m_pldfltcid;
    private String  m_mzAtSsl;
    private String  m_mzAt0;
    private String  m_dsid;
    private UserDataRestrictions m_restrictions;

    public class UserDataRestrictions {
        private boolean m_enabled;
        private String  m_countryCode;
        private int     m_mr;
        private int     m_tvr;

        private UserDataRestrictions(JSONObject restrictions) {
            m_enabled = restrictions.optBoolean("enabled");
            m_countryCode = restrictions.optString("countryCode");
            m_mr = restrictions.optInt("mr");
            m_tvr = restrictions.optInt("tvr");
        }

        public boolean isEnabled() {
            return m_enabled;
        }

        public String getCountryCode() {
            return m_countryCode;
        }

        public int getMr() {
            return m_mr;
        }

        public int getTvr() {
            return m_tvr;
        }
    }

    /**
     * Reads the entry once, so a worker that never calls update() still has the user's data.
     */
    public UserData(Context context) {
        m_context = context;
        update();
    }

    /**
     * Reads the entry afresh from the secure storage.
     */
    public void update() {
        JSONObject userData = new JSONObject();
        String entry = new LunaSecureStorage(m_context).get(USER_DATA_KEY);

        if (entry != null) {
            try {
                userData = new JSONObject(entry);
            } catch (JSONException e) {
                Log.e(TAG, "User data entry is not a JSON object, user taken as signed out: " + e);
            }
        } else {
            Log.d(TAG, "No user data entry, user taken as signed out");
        }

        m_signedIn = userData.optBoolean("signedIn");
        m_storeFrontId = userData.optString("storefrontId");
        m_userAgent = userData.optString("userAgent");
        m_pldfltcid = userData.optString("pldfltcid");
        m_mzAtSsl = userData.optString("mzAtSsl");
        m_mzAt0 = userData.optString("mzAt0");
        m_dsid = userData.optString("dsid");

        JSONObject restrictions = userData.optJSONObject("restrictions");
        m_restrictions = (restrictions != null) ? new UserDataRestrictions(restrictions) : null;

        Log.d(TAG, "User signed in: " + m_signedIn);
    }

    public boolean isUserSignedIn() {
        return m_signedIn;
    }

    public String getStoreFrontID() {
        return m_storeFrontId;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    public String getPldfltcid() {
        return m_pldfltcid;
    }

    public String getMzAtSsl() {
        return m_mzAtSsl;
    }

    public String getMzAt0() {
        return m_mzAt0;
    }

    public String getDirectoryServiceID() {
        return m_dsid;
    }

    /**
     * Null when the entry has no restrictions object.
     */
    public UserDataRestrictions getRestrictions() {
        return m_restrictions;
    }
}
