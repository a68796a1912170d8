/*
 * Drives the lifecycle hub through whole app launches under Robolectric and checks what it leaves
 * in the helpers and in the SDK classes' recorded fields. A first launch must set the ids, groups
 * and user properties and fetch one banner; a second launch in a fresh process must keep the saved
 * ids and skip first-open work; a first launch with pre-tos-sdk preferences must migrate them; and
 * one session round trip must count, bank and save. newProcess from TOSTestBase drops the helpers'
 * in-memory state while the shared preferences carry the saved state across.
 */
package com.elvenor.helpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.appsflyer.AppsFlyerLib;
import com.elvenor.sudokuClassicGP.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

public class TOSLifecycleTest extends TOSTestBase {
    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(TOSApplication.getAppContext());
    }

    @Test
    public void firstLaunchSetsUpTheHelpersAndFetchesABanner() {
        // Runs whatever the launch left queued on the main looper before anything is checked.
        shadowOf(getMainLooper()).idle();
        TOSAnalytics analytics = TOSAnalytics.getInstance();
        assertNotNull(analytics.installTimestamp);
        // Each of the three group numbers is expected between 1 and 10 inclusive.
        assertTrue(analytics.tosGroup >= 1 && analytics.tosGroup <= 10);
        assertTrue(analytics.tosGroupSub >= 1 && analytics.tosGroupSub <= 10);
        assertTrue(analytics.tosGroupSubSub >= 1 && analytics.tosGroupSubSub <= 10);
        // The AppsFlyer customer user id is expected as the group, the id, both sub groups and the
        // version string joined by "|".
        assertEquals(analytics.tosGroup + "|" + analytics.tosId + "|" + analytics.tosGroupSub + "|" + analytics.tosGroupSubSub + "|1.1.6",
                AppsFlyerLib.getInstance().customerUserId);
        assertEquals(analytics.tosId, firebase().userProperties.get("TOS_ID"));
        assertEquals(analytics.tosId, FirebaseCrashlytics.getInstance().userId);
        // A fresh install has no migrated wins, so HAS_WON_GAME is expected to be "0".
        assertEquals("0", firebase().userProperties.get("HAS_WON_GAME"));
        assertTrue(TOSLifecycle.getInstance().coldLaunchSession);
        // First open must now read false, since the launch has already saved TOSAnalytics.
        assertFalse(TOSUniques.isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod());

        assertTrue(MoPub.isSdkInitialized());
        assertEquals(TOSUniques.MP_INIT_AD_ID, MoPub.configuration.adUnitId);
        // The launch is expected to make exactly one banner load, with the game's banner unit as
        // its first element.
        assertEquals(1, MoPubView.loadRequests.size());
        assertEquals(TOSApplication.getAppContext().getString(R.string.kSudokuMoPubBanner), MoPubView.loadRequests.get(0)[0]);
    }

    @Test
    public void secondLaunchIsNoFirstOpenAndKeepsTheIds() throws Exception {
        TOSAnalytics first = TOSAnalytics.getInstance();
        String tosId = first.tosId;
        Long installTimestamp = first.installTimestamp;
        // Cleared so the check at the end shows the second launch sets no HAS_WON_GAME.
        firebase().userProperties.clear();

        // Drops the singletons but keeps the preferences, then runs the application's onCreate
        // again as a restart would.
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals(tosId, TOSAnalytics.getInstance().tosId);
        assertEquals(installTimestamp, TOSAnalytics.getInstance().installTimestamp);
        assertNotNull(TOSAnalytics.getInstance().firebaseAnalytics);
        // HAS_WON_GAME is set only on a first open, so it stays unset here.
        assertNull(firebase().userProperties.get("HAS_WON_GAME"));
    }

    @Test
    public void firstLaunchMigratesPreTosSdkState() throws Exception {
        // With only the two pre-tos-sdk keys left in the preferences, the launch below is expected
        // to run as a first open and migrate them.
        prefs().edit().clear()
                .putString("Analytics-sSoleInstance-Object", "{\"installDate\": 1500000000000000, \"cLTGamesWon\": 3, \"cLTSeshCount\": 7}")
                .putString("Legal-sSoleInstance-Object", "{\"doNotSell\": true}")
                .commit();
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();

        // The migrated installDate fills installTimestamp, so mainApplicationOnCreate keeps it
        // instead of stamping the current time.
        assertEquals(Long.valueOf(1500000000000000L), TOSAnalytics.getInstance().installTimestamp);
        assertEquals(Integer.valueOf(7), TOSAnalytics.getInstance().cLTSeshCount);
        assertEquals(Integer.valueOf(3), TOSUniques.getInstance().cLTGamesWon);
        assertTrue(TOSLegal.getInstance().doNotSell);
        // Three migrated lifetime wins make HAS_WON_GAME "1".
        assertEquals("1", firebase().userProperties.get("HAS_WON_GAME"));
        assertFalse(TOSUniques.isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod());
    }

    @Test
    public void sessionsAreCountedBankedAndSaved() throws Exception {
        // launch runs onStart, so this is the first session, with no previous start, counting 1
        // session and 1 day in both time zones.
        launch();
        TOSAnalytics analytics = TOSAnalytics.getInstance();
        assertEquals(Integer.valueOf(1), analytics.cLTSeshCount);
        assertEquals(Integer.valueOf(1), analytics.cDaysActive);
        assertEquals(Integer.valueOf(1), analytics.cDaysActiveUTC);
        TOSUniques.getInstance().cSeshGamesStarted = 4;
        int banners = MoPubView.loadRequests.size();
        // Keeps the session active at least 20 ms, which banks 0.02 s or more, above the 0.01 s
        // checked below.
        Thread.sleep(20);

        // After the 800 ms idle the process counts as backgrounded, which runs lifecycleOnStop.
        stopActivity();
        assertFalse(TOSLifecycle.getInstance().coldLaunchSession);
        assertNotNull(TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp);
        BigDecimal banked = analytics.seshSecondsActiveBank;
        assertTrue(banked.compareTo(new BigDecimal("0.01")) >= 0);
        assertEquals(BigDecimal.ZERO, TOSLifecycle.getInstance().cSecSinceActive());
        // The stop is expected to have saved both TOSAnalytics and TOSUniques.
        assertTrue(prefs().getString("TOSAnalytics-sSoleInstance-Object", "").contains("\"cLTSeshCount\":1"));
        assertTrue(prefs().getString("TOSUniques-sSoleInstance-Object", "").contains("\"cSeshGamesStarted\":4"));

        // The previous session started two days ago.
        analytics.cSeshStartTimestamp = Common.NOW_MICROS() - 2 * 86400000000L;
        // The previous start was moved back 2 × 86,400,000,000 µs, another calendar day in both
        // local time and GMT, so this start raises both day counts to 2.
        activityController.start();
        assertEquals(Integer.valueOf(2), analytics.cLTSeshCount);
        assertEquals(Integer.valueOf(2), analytics.cDaysActive);
        assertEquals(Integer.valueOf(2), analytics.cDaysActiveUTC);
        // The lifetime bank was zero, so after the move it equals what the stop banked.
        assertEquals(banked, analytics.lifetimeSecondsActiveBank);
        assertEquals(BigDecimal.ZERO, analytics.seshSecondsActiveBank);
        // The per-session game count starts again from zero.
        assertEquals(Integer.valueOf(0), TOSUniques.getInstance().cSeshGamesStarted);
        // Back in front, the main activity fetches a banner again.
        assertEquals(banners + 1, MoPubView.loadRequests.size());
    }
}
