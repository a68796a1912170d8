/*
 * Holds the user's privacy state: the progress of a data request, do-not-sell, terms acceptance
 * and limited ad tracking. One instance exists per process, and getInstance first tries the JSON
 * saved under this class's preference key, building a fresh object only when none is there.
 * saveState writes the whole instance back with commit, leaving out fields marked
 * TOSExcludeFromGson, so field changes last past the process only after saveState has run.
 */
package com.elvenor.helpers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Privacy and data request state kept as one instance and saved as JSON in shared preferences.
 */
public class TOSLegal {
    private static volatile TOSLegal sSoleInstance;

    /**
     * Gson saves a constant by its name, so renaming a constant changes which value saved JSON
     * maps to.
     */
    public enum TOSDataRequestStatus {
        TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED,
        TOS_DATA_REQUEST_STATUS_REQUESTING,
        TOS_DATA_REQUEST_STATUS_REQUESTED,
        TOS_DATA_REQUEST_STATUS_READY
    }

    public TOSDataRequestStatus dataRequestStatus = TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;
    public String cGDPRAppliesString;
    public Long dataRequestedDate;
    public String cDataRequestId;
    public boolean retryDeleteDataRequest;
    public boolean doNotSell;
    public boolean cTermsAndPrivacyNoticeShown;
    public boolean cTermsAndPrivacyAccepted;
    public Long cTermsAndPrivacyAcceptedDate;
    public boolean cLimitAdTrackingEnabled;

    /**
     * Double-checked lazy init, like TOSAnalytics: the saved state is read first, and a new
     * instance is made only when nothing was saved.
     */
    public static TOSLegal getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSLegal.class) {
                // The constructor throws once an instance exists, so a new one is built only after
                // loadState found nothing saved.
                if (sSoleInstance == null) loadState();
                if (sSoleInstance == null) sSoleInstance = new TOSLegal();
            }
        }
        return sSoleInstance;
    }

    private TOSLegal() {
        if (sSoleInstance != null) throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
    }

    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLegal - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        TOSApplication.getSharedPrefs().edit().putString("TOSLegal-sSoleInstance-Object", gson.toJson(sSoleInstance)).commit();
    }

    public static void loadState() {
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String response = TOSApplication.getSharedPrefs().getString("TOSLegal-sSoleInstance-Object", "");
        // An empty string means nothing was saved, and sSoleInstance is then left null.
        if (!response.equals("")) sSoleInstance = gson.fromJson(response, TOSLegal.class);
    }
}
