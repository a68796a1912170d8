package com.elvenor.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The hub that starts the helpers when the app is created and counts sessions as the process
 * comes to the foreground and goes to the background. It lives in memory only.
 */
public class TOSLifecycle {
    private static volatile TOSLifecycle sSoleInstance;

    public boolean coldLaunchSession;
    /**
     * In microseconds, from Common.NOW_MICROS. Null until the process first goes to the background.
     */
    public Long latestLifecycleOnStopTimestamp;
    // When the app last became active, in microseconds; null while it is in the background
    private Long activeSinceTimestamp;

    public static TOSLifecycle getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSLifecycle.class) {
                if (sSoleInstance == null) sSoleInstance = new TOSLifecycle();
            }
        }
        return sSoleInstance;
    }

    /**
     * First open is asked before anything saves TOSAnalytics, since the first save ends it.
     */
    public void mainApplicationOnCreate() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - mainApplicationOnCreate()");
        Context context = TOSApplication.getAppContext();
        boolean isFirstOpen = TOSUniques.isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod();
        SharedPreferences prefs = TOSApplication.getSharedPrefs();
        // State saved by the app before it used the tos-sdk
        String preTosAnalyticsJson = prefs.getString("Analytics-sSoleInstance-Object", "");
        if (isFirstOpen) {
            TOSUniques.getInstance().migrateToTosSdk(preTosAnalyticsJson, prefs.getString("Uniques-sSoleInstance-Object", ""), prefs.getString("Legal-sSoleInstance-Object", ""));
        }

        TOSAnalytics analytics = TOSAnalytics.getInstance();
        if (analytics.installTimestamp == null) analytics.installTimestamp = Common.NOW_MICROS();
        FirebaseApp.initializeApp(context);
        analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        analytics.makeAndSetIdsAndGroups();
        analytics.saveState();

        TOSUniques.getInstance().initOptionalAdNetworks();
        MoPub.initializeSdk(context, new SdkConfiguration.Builder(TOSUniques.MP_INIT_AD_ID).build(), () -> TOSUniques.getInstance().mopubInitAndStartupFinished());

        if (isFirstOpen) {
            // Migrated lifetime wins decide HAS_WON_GAME, the same test migrateToTosSdk makes.
            if (!preTosAnalyticsJson.equals("") && !preTosAnalyticsJson.equals("{}")) {
                TOSUniques.getInstance().firstTOSSDKSeshSDKsInitialized();
            } else {
                TOSUniques.getInstance().firstSeshSDKsInitialized();
            }
        }
        coldLaunchSession = true;
    }

    /**
     * A session starts. The seconds banked in the previous session move to the lifetime bank,
     * and a day counter goes up when this start is on another calendar day than the previous one.
     */
    public void lifecycleOnStart() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - lifecycleOnStart()");
        TOSAnalytics analytics = TOSAnalytics.getInstance();
        Long now = Common.NOW_MICROS();
        analytics.lifetimeSecondsActiveBank = analytics.lifetimeSecondsActiveBank.add(analytics.seshSecondsActiveBank);
        analytics.seshSecondsActiveBank = BigDecimal.ZERO;
        analytics.previousSeshStartTimestamp = analytics.cSeshStartTimestamp;
        analytics.cSeshStartTimestamp = now;
        analytics.cLTSeshCount = analytics.cLTSeshCount + 1;
        // The first session has no previous start and counts as a new day in both.
        Long previous = analytics.previousSeshStartTimestamp;
        if (previous == null || !sameDay(previous, now, TimeZone.getDefault())) {
            analytics.cDaysActive = analytics.cDaysActive + 1;
        }
        if (previous == null || !sameDay(previous, now, TimeZone.getTimeZone("GMT"))) {
            analytics.cDaysActiveUTC = analytics.cDaysActiveUTC + 1;
        }
        TOSUniques.getInstance().handleStartOfSession();
        activeSinceTimestamp = now;
    }

    public void lifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSLifecycle - lifecycleOnStop()");
        TOSAnalytics analytics = TOSAnalytics.getInstance();
        analytics.seshSecondsActiveBank = analytics.seshSecondsActiveBank.add(cSecSinceActive());
        activeSinceTimestamp = null;
        latestLifecycleOnStopTimestamp = Common.NOW_MICROS();
        coldLaunchSession = false;
        TOSUniques.getInstance().handleLifecycleOnStop();
        analytics.handleLifecycleOnStop();
    }

    /**
     * Seconds since the app became active, for example 12.5; 0 while it is in the background.
     */
    public BigDecimal cSecSinceActive() {
        if (activeSinceTimestamp == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Common.NOW_MICROS() - activeSinceTimestamp, 6);
    }

    private static boolean sameDay(Long micros, Long otherMicros, TimeZone zone) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(zone);
        return formatter.format(new Date(micros / 1000)).equals(formatter.format(new Date(otherMicros / 1000)));
    }
}
