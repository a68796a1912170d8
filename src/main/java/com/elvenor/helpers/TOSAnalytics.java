/*
 * Keeps one saved record of per-install analytics state and adds values from it to events sent to
 * Firebase Analytics and AppsFlyer. That state covers an id, random group numbers, install and
 * session timestamps, and banks of active seconds. getInstance restores the record from a JSON
 * string in shared preferences through loadState, then attaches the preferences and editor that
 * saveState and sendEventOnce write through. handleLifecycleOnStop stamps the session end and
 * saves, sendEvent merges TOSUniques parameters with the ones computed here, and
 * makeAndSetIdsAndGroups fills any missing id or group before pushing them to the SDKs as user
 * identifiers.
 */
package com.elvenor.helpers;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class TOSAnalytics implements Serializable {
    /**
     * Volatile so the reference written inside getInstance is seen by threads that read it without
     * the lock.
     */
    private static volatile TOSAnalytics sSoleInstance;
    /**
     * Not part of the saved JSON, so it is null on every loaded copy until getInstance sets it
     * again.
     */
    @TOSExcludeFromGson private SharedPreferences prefs;
    @TOSExcludeFromGson private SharedPreferences.Editor editor;

    /**
     * Random UUID string made once by makeAndSetIdsAndGroups; it and the three group numbers stay
     * null until that call.
     */
    public String tosId;
    /**
     * Each group number is in the range 1 to 10 once set.
     */
    public Integer tosGroup;
    public Integer tosGroupSub;
    public Integer tosGroupSubSub;
    /**
     * While null, cDaysSinceInstall reports 0 instead of a day count.
     */
    public Long installTimestamp;
    /**
     * Set to now in microseconds on each stop and saved, so the next run can measure days since
     * the last session.
     */
    public Long previousSeshEndTimestamp;
    public Long cSeshStartTimestamp; // cSeshStartTimestamp is when an app session started
    public Integer cLTSeshCount = 0; // Number of times started seshing in lifetime
    /**
     * Seconds banked for the current session; cCurrentSeshTime adds the live count from
     * TOSLifecycle to it, and lifetimeSecondsActiveBank is added on top of that for the lifetime
     * total.
     */
    public BigDecimal seshSecondsActiveBank = BigDecimal.ZERO;
    public BigDecimal lifetimeSecondsActiveBank = BigDecimal.ZERO;
    public Long previousSeshStartTimestamp = 0L;
    public Long latestMainActivityOnStopTimestamp;
    public Integer cDaysActive = 0;
    public Integer cDaysActiveUTC = 0;
    public String firstInstallVersion = "0";
    public Integer firstInstallVersionCode = 0;

    // Firebase
    @TOSExcludeFromGson public FirebaseAnalytics firebaseAnalytics;

    /**
     * Lazy init under the class lock, so no caller sees the instance before its preferences are
     * attached. The saved state is read first, and a new instance is made only when nothing was saved.
     */
    public static synchronized TOSAnalytics getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSAnalytics.class) {
                loadState();
                if (sSoleInstance == null) sSoleInstance = new TOSAnalytics();
                // Preferences are excluded from the saved state, so attach them here
                sSoleInstance.prefs = TOSApplication.getSharedPrefs();
                sSoleInstance.editor = sSoleInstance.prefs.edit();
            }
        }
        return sSoleInstance;
    }

    /**
     * Java serialization calls this after reading an object; returning getInstance swaps the read
     * copy for the shared instance so only one stays in use.
     */
    protected TOSAnalytics readResolve() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - readResolve()");
        return getInstance();
    }

    /**
     * loadState runs only while sSoleInstance is null, so the instance Gson builds there passes
     * this check.
     */
    private TOSAnalytics() {
        // Prevent from the reflection api //
        if (sSoleInstance != null) throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
    }

    /**
     * Serializes sSoleInstance rather than this, and commit writes synchronously; it needs the
     * editor that getInstance attaches.
     */
    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String json = gson.toJson(sSoleInstance);
        editor.putString("TOSAnalytics-sSoleInstance-Object", json);
        editor.commit();
    }

    /**
     * Replaces sSoleInstance with the decoded record when the key holds a non-empty string and
     * leaves it untouched otherwise, so callers must attach preferences afterwards.
     */
    public static void loadState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - loadState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        String response = TOSApplication.getSharedPrefs().getString("TOSAnalytics-sSoleInstance-Object", "");
        if (!response.equals("")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - loadState() loaded from saved state");
            sSoleInstance = gson.fromJson(response, TOSAnalytics.class);
        }
    }

    public void handleLifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - handleLifecycleOnStop()");
        // Stamped before saving so the stored record carries the end time that
        // cDaysSincePreviousSesh compares against on the next run.
        previousSeshEndTimestamp = Common.NOW_MICROS();
        saveState();
    }

    /**
     * The sent flag is its own preference key and not part of the JSON record, so calling
     * sendEventOnce("x") twice sends one event even across restarts; apply writes the flag in the
     * background.
     */
    public void sendEventOnce(String eventName) {
        String sharedPrefsKey = "AnalyticsOneTime_" + eventName;
        if (!this.prefs.getBoolean(sharedPrefsKey, false)) {
            this.sendEvent(eventName);
            // Now Save
            this.editor.putBoolean(sharedPrefsKey, true);
            this.editor.apply();
        }
    }

    public void sendEvent(String eventName) {
        Map<String, Object> eventParams = new HashMap<>();
        Map<String, Object> tosParams = this.TOSAnalyticsEventParams();
        eventParams.putAll(TOSUniques.getInstance().uniqueAnalyticsEventParams());
        eventParams.putAll(tosParams); // TOSAnalytics params take priority over the unique params

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSAnalytics - Logging event " + eventName + " with params " + eventParams);
        // Firebase needs the map converted to a Bundle, while AppsFlyer takes the same map
        // directly.
        FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).logEvent(eventName, TOSUtilities.analyticsMapToBundle(eventParams));

        AppsFlyerLib.getInstance().trackEvent(TOSApplication.getAppContext(), eventName, eventParams);
    }

    /**
     * Each nullable value is replaced with the string "tos_null", so every key is present on each
     * event; the cold-launch flag is sent as 1 or 0.
     */
    public Map<String, Object> TOSAnalyticsEventParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("cDaysSinceInstall", cDaysSinceInstall() != null ? cDaysSinceInstall() : "tos_null");
        params.put("cDaysSincePreviousSesh", cDaysSincePreviousSesh() != null ? cDaysSincePreviousSesh() : "tos_null");
        params.put("cDaysActive", this.cDaysActive != null ? this.cDaysActive : "tos_null");
        params.put("cLTSeshTime", cLTSeshTime() != null ? cLTSeshTime() : "tos_null");
        params.put("cLTSeshCount", this.cLTSeshCount != null ? this.cLTSeshCount : "tos_null");
        params.put("cCurrentSeshTime", cCurrentSeshTime() != null ? cCurrentSeshTime() : "tos_null");
        params.put("cAdsLTBannerStats", TOSUtilities.jsonStringFromDict(TOSAdalytics.getInstance().adLTGeneralData.get("banner"))); // Saved as a json string
        params.put("cAdsLTFullStats", TOSUtilities.jsonStringFromDict(TOSAdalytics.getInstance().adLTGeneralData.get("full"))); // Saved as a json string
        params.put("cColdLaunchSesh", TOSLifecycle.getInstance().coldLaunchSession ? 1 : 0);
        String installerPackageName = TOSApplication.getAppContext().getPackageManager().getInstallerPackageName(TOSApplication.getAppContext().getPackageName());
        params.put("cInstallerPackageName", installerPackageName != null ? installerPackageName : "tos_null");
        return params;
    }

    /**
     * Only missing values are made, so an id and groups that were loaded are kept across launches;
     * nextInt(10) gives 0 to 9, so adding 1 gives 1 to 10. The separate preference keys are queued
     * on the shared editor, and the commit inside saveState writes them together with the JSON
     * record.
     */
    public void makeAndSetIdsAndGroups() {
        boolean needCommit = false;
        if (tosId == null) {
            tosId = UUID.randomUUID().toString();
            editor.putString("tos_id", tosId);
            needCommit = true;
        }
        Random rand = new Random();
        if (tosGroup == null) {
            tosGroup = rand.nextInt(10) + 1;
            editor.putInt("tos_group_number", tosGroup);
            needCommit = true;
        }
        if (tosGroupSub == null) {
            tosGroupSub = rand.nextInt(10) + 1;
            editor.putInt("tos_group_sub_number", tosGroupSub);
            needCommit = true;
        }
        if (tosGroupSubSub == null) {
            tosGroupSubSub = rand.nextInt(10) + 1;
            editor.putInt("tos_group_sub_sub_number", tosGroupSubSub);
            needCommit = true;
        }
        if (needCommit) saveState();
        // Now run properties for analytics
        setTosIdAndGroupsProperties();
    }

    public void setTosIdAndGroupsProperties() {
        // Set to Appsflyer
        String idAndGroup = Integer.toString(tosGroup) + "|" + tosId + "|" + Integer.toString(tosGroupSub) + "|" + Integer.toString(tosGroupSubSub) + "|1.1.6";
        AppsFlyerLib.getInstance().setCustomerUserId(idAndGroup);

        // Set to Firebase
        if (isFirebaseInitialized()) {
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("TOS_ID", tosId);
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserId(tosId);
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("TOS_SDK_VERSION", "1.1.6");
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("TOS_GROUP", Integer.toString(tosGroup));
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("TOS_GROUP_SUB", Integer.toString(tosGroupSub));
            FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("TOS_GROUP_SUB_SUB", Integer.toString(tosGroupSubSub));

            // Crashlytics
            FirebaseCrashlytics.getInstance().setCustomKey("TOS_ID", tosId);
            FirebaseCrashlytics.getInstance().setUserId(tosId);
            FirebaseCrashlytics.getInstance().setCustomKey("TOS_SDK_VERSION", "1.1.6");
            FirebaseCrashlytics.getInstance().setCustomKey("TOS_GROUP", tosGroup.intValue());
            FirebaseCrashlytics.getInstance().setCustomKey("TOS_GROUP_SUB", tosGroupSub.intValue());
            FirebaseCrashlytics.getInstance().setCustomKey("TOS_GROUP_SUB_SUB", tosGroupSubSub.intValue());
        }
    }

    public boolean isFirebaseInitialized() {
        return !FirebaseApp.getApps(TOSApplication.getAppContext()).isEmpty();
    }

    /**
     * Passes the install time and now, both in microseconds, to TOSUtilities.calendarDayDiff.
     */
    public Integer cDaysSinceInstall() {
        if (installTimestamp == null) return 0;
        Long currentTimestamp = Common.NOW_MICROS();
        return TOSUtilities.calendarDayDiff(this.installTimestamp, currentTimestamp);
    }

    public Integer cDaysSincePreviousSesh() {
        if (previousSeshEndTimestamp == null) return 0;
        Long currentTimestamp = Common.NOW_MICROS();
        return TOSUtilities.calendarDayDiff(this.previousSeshEndTimestamp, currentTimestamp);
    }

    /**
     * Live seconds from TOSLifecycle plus the session bank, e.g. 30 live plus 120 banked gives
     * 150; it is 0.0 when no session has started.
     */
    public BigDecimal cCurrentSeshTime() {
        if (cSeshStartTimestamp == null) return new BigDecimal("0.0");
        return TOSLifecycle.getInstance().cSecSinceActive().add(this.seshSecondsActiveBank);
    }

    /**
     * Current session time plus the lifetime bank, e.g. 150 plus 1000 gives 1150 seconds.
     */
    public BigDecimal cLTSeshTime() {
        return this.cCurrentSeshTime().add(this.lifetimeSecondsActiveBank);
    }
}
