package com.elvenor.helpers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Lifetime ad statistics kept as one instance and saved as JSON in shared preferences.
 */
public class TOSAdalytics {
    private static volatile TOSAdalytics sSoleInstance;

    // Ad kind ("banner", "full") to event name to count
    public Map<String, Map<String, Integer>> adLTGeneralData = new HashMap<>();
    public boolean sendAllAdalytics2Events;
    public BigDecimal cLTImpLevRev = BigDecimal.ZERO;

    /**
     * Double-checked lazy init, like TOSAnalytics: the saved state is read first, and a new
     * instance is made only when nothing was saved.
     */
    public static TOSAdalytics getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSAdalytics.class) {
                if (sSoleInstance == null) loadState();
                if (sSoleInstance == null) sSoleInstance = new TOSAdalytics();
            }
        }
        return sSoleInstance;
    }

    private TOSAdalytics() {
        if (sSoleInstance != null) throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
    }

    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAdalytics - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        TOSApplication.getSharedPrefs().edit().putString("TOSAdalytics-sSoleInstance-Object", gson.toJson(sSoleInstance)).commit();
    }

    public static void loadState() {
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String response = TOSApplication.getSharedPrefs().getString("TOSAdalytics-sSoleInstance-Object", "");
        if (!response.equals("")) sSoleInstance = gson.fromJson(response, TOSAdalytics.class);
    }
}
