/*
 * Checks TOSUniques through its effects: the events and parameters that reach Firebase and
 * AppsFlyer, the game counters, streaks and win days kept on starts and wins, the stats queries
 * over the game history database, the delete-data archive, the do-not-sell settings sent to each
 * ad and analytics SDK, the pre-tos-sdk migration, saving and loading state, and banner keywords.
 * Games are fed in through the preference keys intTime, intWinFlag and startTime. Tests that touch
 * the database call launch first, so that MainActivity has run createDbIfNotExist.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Pair;

import com.appsflyer.AppsFlyerLib;
import com.elvenor.sudokuClassicGP.R;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TOSUniquesTest extends TOSTestBase {
    private static List<String> firebaseEventNames() {
        List<String> names = new ArrayList<>();
        // Collects only the event names, in the order they were sent.
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(null).events) names.add(event.first);
        return names;
    }

    /**
     * Stores one finished game: the preferences carry its time in seconds, the win flag (1 won, 0
     * lost) and its start in microseconds, and the difficulty goes on the singleton before the row
     * is written.
     */
    private static void playGame(int difficulty, int seconds, int winFlag, long startTime) {
        prefs().edit().putInt("intTime", seconds).putInt("intWinFlag", winFlag).putLong("startTime", startTime).commit();
        TOSUniques.getInstance().cIntDifficulty = difficulty;
        TOSUniques.getInstance().saveGameToDatabase();
    }

    @Test
    public void sendEventReachesFirebaseAndAppsFlyerWithMergedParams() {
        TOSUniques.getInstance().cLTGamesWon = 6;
        // sendEvent is expected to merge the current unique parameters, such as cLTGamesWon, into
        // the event for both services.
        TOSAnalytics.getInstance().sendEvent("cTest");

        Pair<String, Bundle> firebaseEvent = FirebaseAnalytics.getInstance(null).events.get(0);
        assertEquals("cTest", firebaseEvent.first);
        // analyticsMapToBundle turns an Integer into a long for Firebase, so 6 reads back as 6L,
        // while the AppsFlyer map below keeps the plain int.
        assertEquals(6L, firebaseEvent.second.getLong("cLTGamesWon"));
        assertEquals("tos_null", firebaseEvent.second.getString("cGameTime"));
        // An ad stats map that is missing or empty reaches Firebase as the string "{}".
        assertEquals("{}", firebaseEvent.second.getString("cAdsLTBannerStats"));
        Pair<String, Map<String, Object>> appsFlyerEvent = AppsFlyerLib.getInstance().events.get(0);
        assertEquals("cTest", appsFlyerEvent.first);
        assertEquals(6, appsFlyerEvent.second.get("cLTGamesWon"));
        assertEquals(1, appsFlyerEvent.second.get("cColdLaunchSesh"));
        // Days since install is 0 because the install timestamp was stamped during this same run.
        assertEquals(Integer.valueOf(0), appsFlyerEvent.second.get("cDaysSinceInstall"));

        TOSAnalytics.getInstance().sendEventOnce("cOnce");
        TOSAnalytics.getInstance().sendEventOnce("cOnce");
        // The second sendEventOnce must send nothing: the test event plus one cOnce makes two
        // events on each service.
        assertEquals(2, FirebaseAnalytics.getInstance(null).events.size());
        assertEquals(2, AppsFlyerLib.getInstance().events.size());
    }

    @Test
    public void newGameStartedRecordsTheLastGameAndCounts() {
        // newGameStarted is expected to read the previous game's time and win flag from the
        // preferences before counting the new start.
        prefs().edit().putInt("intTime", 95).putInt("intWinFlag", 1).commit();
        TOSUniques uniques = TOSUniques.getInstance();
        // Difficulty 2 is counted as Hard, as the Hard counters below show.
        uniques.cIntDifficulty = 2;
        uniques.newGameStarted();

        assertEquals(Integer.valueOf(1), uniques.cLastGameWon);
        assertEquals(Integer.valueOf(95), uniques.cLastGameTime);
        assertEquals(Integer.valueOf(1), uniques.cLTGamesStarted);
        assertEquals(Integer.valueOf(1), uniques.cSeshGamesStarted);
        assertEquals(Integer.valueOf(1), uniques.cLTGamesStartedHard);
        assertEquals(Integer.valueOf(1), uniques.cSeshGamesStartedHard);
        assertEquals(Integer.valueOf(0), uniques.cLTGamesStartedEasy);
        // The first open's migration set another version, so this start resets the version count.
        assertEquals(Integer.valueOf(0), uniques.cGamesStartedCurrentVersion);
        // The First event fires for the first game started at a difficulty.
        assertTrue(firebaseEventNames().containsAll(List.of("cGameStarted", "cGameStarted1", "cGameStarted1Within1Minute", "cGamesStartedHardFirst")));

        prefs().edit().putInt("intWinFlag", 0).commit();
        uniques.newGameStarted();
        assertEquals(Integer.valueOf(0), uniques.cLastGameWon);
        // The version count was reset to 0 by the first start, so this second start makes it 1.
        assertEquals(Integer.valueOf(1), uniques.cGamesStartedCurrentVersion);
        // A second hard start must not send cGamesStartedHardFirst again.
        assertEquals(1, firebaseEventNames().stream().filter("cGamesStartedHardFirst"::equals).count());
    }

    @Test
    public void gameWonKeepsBestTimeStreakAndWinDays() {
        TOSUniques uniques = TOSUniques.getInstance();
        // Difficulty 0 counts as Easy.
        uniques.cIntDifficulty = 0;
        prefs().edit().putInt("intTime", 300).commit();
        // The first win sets the best time and counts one win day in both local time and UTC.
        uniques.gameWon();
        assertEquals(Integer.valueOf(300), uniques.cLTBestTime);
        assertEquals(Integer.valueOf(1), uniques.cDaysActiveWins);
        assertEquals(Integer.valueOf(1), uniques.cDaysActiveWinsUTC);
        assertEquals("1", FirebaseAnalytics.getInstance(null).userProperties.get("HAS_WON_GAME"));
        assertTrue(firebaseEventNames().containsAll(List.of("cDailyWin", "cDailyWinUTC", "cGameWon", "cGameWon1", "cGamesWonEasyFirst")));

        // A slower win on the same day counts no new day.
        prefs().edit().putInt("intTime", 400).commit();
        uniques.gameWon();
        // The best time keeps the smaller value, 300 over 400.
        assertEquals(Integer.valueOf(300), uniques.cLTBestTime);
        assertEquals(Integer.valueOf(1), uniques.cDaysActiveWins);
        assertEquals(Integer.valueOf(1), uniques.cDaysActiveWinsUTC);

        // A faster win two days after the previous one.
        uniques.latestWinTimestamp = Common.NOW_MICROS() - 2 * 86400000000L;
        prefs().edit().putInt("intTime", 200).commit();
        // Three wins with no loss between make the streak 3; the previous win two days back is on
        // another day in both zones, so the win days reach 2.
        uniques.gameWon();
        assertEquals(Integer.valueOf(200), uniques.cLTBestTime);
        assertEquals(Integer.valueOf(3), uniques.cWinStreak);
        assertEquals(Integer.valueOf(3), uniques.cLTBestWinStreak);
        assertEquals(Integer.valueOf(3), uniques.cLTGamesWon);
        assertEquals(Integer.valueOf(3), uniques.cLTGamesWonEasy);
        assertEquals(Integer.valueOf(2), uniques.cDaysActiveWins);
        assertEquals(Integer.valueOf(2), uniques.cDaysActiveWinsUTC);
        // Win-count events carry the count in their name, so the third win sends cGameWon3.
        assertTrue(firebaseEventNames().contains("cGameWon3"));
    }

    @Test
    public void gameHistoryAnswersTheStatsQueries() throws Exception {
        launch();
        // In microseconds; the third game is 10 × 86,400,000,000 µs back, outside today and the
        // last seven days.
        long now = Common.NOW_MICROS();
        playGame(1, 300, 1, now);
        playGame(1, 100, 0, now);
        playGame(2, 500, 1, now - 10 * 86400000000L);
        TOSUniques uniques = TOSUniques.getInstance();

        // Difficulty -1 covers every difficulty: among won games 300 beats 500, and the 100 s game
        // was lost, so it does not count.
        assertEquals(300, uniques.dbGetBestTimeForDifficulty(-1));
        assertEquals(500, uniques.dbGetBestTimeForDifficulty(2));
        assertEquals(300, uniques.dbGetBestTimeAllTime(1));
        assertEquals(300, uniques.dbGetBestTimeToday(1));
        // Difficulty 2's only win is ten days old, so there is no best time today and 0 comes
        // back.
        assertEquals(0, uniques.dbGetBestTimeToday(2));
        assertEquals(500, uniques.dbGetBestTimeAllTime(2));
        // The same ten-day-old win is outside seven days as well, again giving 0.
        assertEquals(0, uniques.dbGetBestScoreSevenDays(2));
        assertEquals(300, uniques.dbGetBestScoreSevenDays(1));
        // Total time counts lost games too: 300 + 100 + 500 = 900 overall, and 300 + 100 = 400 for
        // difficulty 1.
        assertEquals(900, uniques.dbGetTotalTimeForDifficulty(-1));
        assertEquals(400, uniques.dbGetTotalTimeForDifficulty(1));
        // Two wins overall, of which one is at difficulty 1.
        assertEquals(2, uniques.dbGetWinsForDifficulty(-1));
        assertEquals(1, uniques.dbGetWinsForDifficulty(1));
        // Three games played overall, one of them at difficulty 2.
        assertEquals(3, uniques.dbGetNumGamesPlayedForDifficulty(-1));
        assertEquals(1, uniques.dbGetNumGamesPlayedForDifficulty(2));
    }

    @Test
    public void deleteDataRequestArchivesTheHistory() throws Exception {
        launch();
        playGame(0, 120, 1, Common.NOW_MICROS());
        playGame(3, 900, 0, Common.NOW_MICROS());
        // Deleting data is expected to empty the history and move its rows into
        // game_history_archive.
        TOSUniques.getInstance().handleDeleteDataRequest();

        assertEquals(0, TOSUniques.getInstance().dbGetNumGamesPlayedForDifficulty(-1));
        // Opens the same database by its resource name to read the archive table directly.
        SQLiteDatabase db = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), 0, null);
        Cursor c = db.rawQuery("SELECT COUNT(*), SUM(int_time) FROM game_history_archive", null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        // Both the won and the lost game are archived: 120 + 900 = 1020 seconds.
        assertEquals(1020, c.getInt(1));
        db.close();
    }

    @Test
    public void doNotSellReachesTheAdAndAnalyticsServices() {
        // Do-not-sell is expected to turn on AppsFlyer's sharing filter for all partners, set LDU
        // as Facebook's data processing option in both SDKs, and commit Unity privacy consent as
        // false.
        TOSUniques.getInstance().enableDoNotSell();
        assertTrue(AppsFlyerLib.getInstance().sharingFilterForAllPartners);
        assertArrayEquals(new String[]{"LDU"}, FacebookSdk.dataProcessingOptions);
        assertArrayEquals(new String[]{"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals(false, MetaData.committed.get("privacy.consent"));

        // Disabling empties the Facebook options and commits consent as true.
        TOSUniques.getInstance().disableDoNotSell();
        assertArrayEquals(new String[]{}, FacebookSdk.dataProcessingOptions);
        assertArrayEquals(new String[]{}, AdSettings.dataProcessingOptions);
        assertEquals(true, MetaData.committed.get("privacy.consent"));
    }

    @Test
    public void migrateToTosSdkFillsAndSavesTheFourSingletons() throws Exception {
        // The old analytics JSON mixes fields that go to TOSAnalytics, TOSUniques and
        // TOSAdalytics; installDate maps to installTimestamp.
        String analyticsJson = "{\"installDate\": 1600000000000000, \"cDaysActive\": 12, \"cLTGamesStarted\": 40, \"cDaysActiveWins\": 9,"
                + " \"cLTGamesWonHard\": 5, \"adLTGeneralData\": {\"banner\": {\"imp\": 7}}, \"sendAllAdalytics2Events\": true, \"cLTImpLevRev\": 1.25}";
        String legalJson = "{\"dataRequestStatus\": \"TOS_DATA_REQUEST_STATUS_REQUESTED\", \"cDataRequestId\": \"req-1\", \"cTermsAndPrivacyAccepted\": true}";
        // An empty uniques string is passed, so the values checked below come from the analytics
        // and legal JSON only.
        TOSUniques.getInstance().migrateToTosSdk(analyticsJson, "", legalJson);

        // With the singletons dropped, each getInstance loads from the preferences, which shows
        // that the migration saved all four.
        newProcess();
        assertEquals(Long.valueOf(1600000000000000L), TOSAnalytics.getInstance().installTimestamp);
        assertEquals(Integer.valueOf(12), TOSAnalytics.getInstance().cDaysActive);
        assertEquals(Integer.valueOf(40), TOSUniques.getInstance().cLTGamesStarted);
        assertEquals(Integer.valueOf(9), TOSUniques.getInstance().cDaysActiveWins);
        assertEquals(Integer.valueOf(5), TOSUniques.getInstance().cLTGamesWonHard);
        assertEquals(Integer.valueOf(7), TOSAdalytics.getInstance().adLTGeneralData.get("banner").get("imp"));
        assertTrue(TOSAdalytics.getInstance().sendAllAdalytics2Events);
        // BigDecimal equals also compares scale, so 1.25 must come back with scale 2.
        assertEquals(new BigDecimal("1.25"), TOSAdalytics.getInstance().cLTImpLevRev);
        assertEquals(TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED, TOSLegal.getInstance().dataRequestStatus);
        assertEquals("req-1", TOSLegal.getInstance().cDataRequestId);
        assertTrue(TOSLegal.getInstance().cTermsAndPrivacyAccepted);

        // An unknown status name is expected to fall back to NEVER_REQUESTED.
        TOSUniques.getInstance().migrateToTosSdk("", "", "{\"dataRequestStatus\": \"SOMETHING_ELSE\"}");
        assertEquals(TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED, TOSLegal.getInstance().dataRequestStatus);
    }

    @Test
    public void savedStateComesBackInANewProcessWithoutExcludedFields() throws Exception {
        TOSAnalytics.getInstance().cDaysActive = 17;
        // A value with scale 1 must survive the JSON round trip unchanged.
        TOSAnalytics.getInstance().seshSecondsActiveBank = new BigDecimal("42.5");
        TOSAnalytics.getInstance().saveState();
        TOSUniques.getInstance().cLTBestTime = 123;
        // This flag and the preferences handle are expected to stay out of the saved JSON, as
        // firebaseAnalytics does for TOSAnalytics.
        TOSUniques.getInstance().gameWonInterstitialJustShown = true;
        TOSUniques.getInstance().saveState();
        String uniquesJson = prefs().getString("TOSUniques-sSoleInstance-Object", "");
        assertFalse(uniquesJson.contains("gameWonInterstitialJustShown"));
        assertFalse(uniquesJson.contains("prefs"));
        assertFalse(prefs().getString("TOSAnalytics-sSoleInstance-Object", "").contains("firebaseAnalytics"));

        newProcess();
        assertEquals(Integer.valueOf(17), TOSAnalytics.getInstance().cDaysActive);
        assertEquals(new BigDecimal("42.5"), TOSAnalytics.getInstance().seshSecondsActiveBank);
        // firebaseAnalytics is not saved, so a loaded instance has none until
        // mainApplicationOnCreate sets it again.
        assertNull(TOSAnalytics.getInstance().firebaseAnalytics);
        assertEquals(Integer.valueOf(123), TOSUniques.getInstance().cLTBestTime);
        // The unsaved flag comes back false, not the true it held before the save.
        assertFalse(TOSUniques.getInstance().gameWonInterstitialJustShown);
        // The preferences are attached again after loading.
        assertFalse(TOSUniques.getInstance().bannerEnabled());
    }

    @Test
    public void fetchBannerAsksForTheAdWithTheUniqueKeywords() {
        // Four starts lie between the 3 and 5 thresholds, so the keywords read YES up to
        // GreaterThan3 and NO at GreaterThan5.
        TOSUniques.getInstance().cLTGamesStarted = 4;
        TOSAdHelper.getInstance().fetchBanner("banner-unit");

        // The last load request holds the ad unit id first and the keywords second.
        String[] request = MoPubView.loadRequests.get(MoPubView.loadRequests.size() - 1);
        assertEquals("banner-unit", request[0]);
        assertEquals(TOSUniques.getInstance().getUniqueKeywords(), request[1]);
        assertTrue(request[1].contains("cLTGamesStarted:4,cLTGamesStartedGreaterThan0:YES,cLTGamesStartedGreaterThan1:YES,cLTGamesStartedGreaterThan3:YES,cLTGamesStartedGreaterThan5:NO"));

        // The banner stays off until isBannerEnabled is set to true in the preferences.
        assertFalse(TOSUniques.getInstance().bannerEnabled());
        prefs().edit().putBoolean("isBannerEnabled", true).commit();
        assertTrue(TOSUniques.getInstance().bannerEnabled());
        assertTrue(TOSUniques.getInstance().showThisOnResumeInterstitial(null));
        // The adalytics2 params are expected to carry cLTGamesStarted as a plain Integer and to
        // include cWinFlag but not cIntHintMode.
        Map<String, Object> adalytics2Params = TOSUniques.getInstance().uniqueAdalytics2EventParams();
        assertEquals(4, adalytics2Params.get("cLTGamesStarted"));
        assertFalse(adalytics2Params.containsKey("cIntHintMode"));
        assertNotNull(adalytics2Params.get("cWinFlag"));
    }
}
