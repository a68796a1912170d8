/*
 * Keeps one saved record of a player's game counters: games started and won per difficulty, per
 * session and lifetime, win streaks, best times and days with wins. It turns those counters into
 * analytics events, event parameters and ad keyword strings. getInstance loads the record once
 * from shared preferences as Gson JSON. newGameStarted and gameWon change the counters in memory,
 * and handleLifecycleOnStop writes them back through saveState. Finished games are rows in a local
 * SQLite table that createDbIfNotExist creates, saveGameToDatabase appends to and the dbGet
 * methods aggregate. It also holds ad unit id tables, a 30-second banner refresh timer,
 * do-not-sell switches for several SDKs, and a one-time migration of earlier JSON state into
 * TOSAnalytics, TOSAdalytics and TOSLegal.
 */
package com.elvenor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;
import com.elvenor.sudokuClassicGP.R;
import com.unity3d.ads.metadata.MetaData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TOSUniques implements Serializable {

    /**
     * The single shared instance. It is volatile so an assignment made under the class lock is
     * visible to every thread that later reads it. It is set either by loadState from stored JSON
     * or by the constructor call in getInstance, and it is what saveState serializes.
     */
    private static volatile TOSUniques sSoleInstance;
    /**
     * getInstance sets prefs and editor on the instance after every first-use load or
     * construction, so an object built from JSON still gets live handles before any method uses
     * them.
     */
    @TOSExcludeFromGson
    private SharedPreferences prefs;
    /**
     * One editor is created per instance and shared by saveState, migrateToTosSdk, newGameStarted
     * and gameWon, so edits queued by one of them are written by whichever of them commits or
     * applies next.
     */
    @TOSExcludeFromGson
    private SharedPreferences.Editor editor;

    /**
     * Read by initOptionalAdNetworks; while this stays true, the APS registration block there runs
     * on every call.
     */
    public static final boolean USE_APS = true;
    public static final boolean SEND_ADALYTICS = true;
    public static final boolean SEND_ADALYTICS2 = true;
    public static final int ADALYTICS2_SAMPLE_PCNT = 10;
    public static final float MAX_ONRESUME_LOAD_TIME = 2.5F;
    public static final boolean SUPPORTS_ONRESUME_FULL = true;

    // UNIQUE AD STRUCTURE
    public static final String MP_INIT_AD_ID = TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullNewGame);
    /**
     * These static fields read string resources while the class loads, so
     * TOSApplication.getAppContext must already return a context before any code first touches
     * TOSUniques. All four on-resume ids resolve to the same resource, so phone, tablet and
     * landscape lookups get one identical id.
     */
    public static final String MP_FULL_ONRESUME_PHONE = TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullOnResume);
    public static final String MP_FULL_ONRESUME_PHONE_LAND = TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullOnResume);
    public static final String MP_FULL_ONRESUME_TABLET = TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullOnResume);
    public static final String MP_FULL_ONRESUME_TABLET_LAND = TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullOnResume);
    /**
     * The phone and tablet lists name the same five resources in the same order, so a lookup in
     * either list gives the same answer for the same id.
     */
    @TOSExcludeFromGson
    public static final ArrayList<String> allMPFullPhoneAdIds = new ArrayList<>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullOnResume),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullNewGame),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullGameWon),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullHint),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullInGame)
    ));
    @TOSExcludeFromGson
    public static final ArrayList<String> allMPFullTabletAdIds = new ArrayList<>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullOnResume),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullNewGame),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullGameWon),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullHint),
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubFullInGame)
    ));
    /**
     * Holds only the banner resource, the same id that the timer, mopubInitAndStartupFinished and
     * handleMainActivityOnStart pass to fetchBanner.
     */
    @TOSExcludeFromGson
    public static final ArrayList<String> allMPBannerAdIds = new ArrayList<>(Arrays.asList(
            TOSApplication.getAppContext().getString(R.string.kSudokuMoPubBanner)
    ));

    // APS CONFIG
    @TOSExcludeFromGson
    public static final Map<String, String> apsIdFromMpId = TOSUniques.createApsIdFromMpId();
    /**
     * This map is built by inverting apsIdFromMpId. Static fields initialize top to bottom, so
     * apsIdFromMpId must stay declared above this line or the inversion would receive null.
     */
    @TOSExcludeFromGson
    public static final Map<String, String> mpIdFromApsId = TOSUtilities.invertStringMap(apsIdFromMpId);

    // CUSTOMIZATION OPTION FOR IGNORING CERTAIN ADS FROM CACHING OR REFRESH
    @TOSExcludeFromGson
    public static final ArrayList<String> adIdsToSkipForCachingAndRefresh = new ArrayList<>(Arrays.asList(
            ""
    ));


    /**
     * Counters are boxed, so null is a possible value. The constructor zeroes most of them but
     * leaves cLastGameTime, cLastGameWon, cLTBestTime and latestWinTimestamp null. gameWon treats
     * a null cLTBestTime or latestWinTimestamp as meaning there was no earlier win.
     */
    public Integer cLastGameTime;
    public Integer cLastGameWon;
    public Integer cLTBestTime;
    public Integer cGamesStartedCurrentVersion;
    public Integer cGamesWonCurrentVersion;
    /**
     * newGameStarted and gameWon compare these two fields with the literal "1.15". A match
     * continues the current-version counters, and any other value resets them. Migration sets
     * latestStartVersion to "0.0" to force that reset on the next start.
     */
    public String latestStartVersion;
    public String latestWinVersion;
    /**
     * In microseconds, because gameWon stores Common.NOW_MICROS here and divides it by 1000 before
     * building a Date.
     */
    public Long latestWinTimestamp;
    /**
     * cDaysActiveWins counts distinct device-local calendar days that had at least one win.
     * cDaysActiveWinsUTC counts distinct GMT days with a win. The same win can raise one of them
     * and not the other.
     */
    public Integer cDaysActiveWins;
    public Integer cDaysActiveWinsUTC;
    public Integer cLTGamesStarted;
    public Integer cLTGamesWon;
    /**
     * handleStartOfSession zeroes the ten Sesh counters, but the LT counters carry across
     * sessions. Both kinds reach storage only through saveState, so a session's counts are kept
     * only if saveState runs before the process ends.
     */
    public Integer cSeshGamesStartedEasy;
    public Integer cSeshGamesStartedMedium;
    public Integer cSeshGamesStartedHard;
    public Integer cSeshGamesStartedExpert;
    public Integer cSeshGamesWonEasy;
    public Integer cSeshGamesWonMedium;
    public Integer cSeshGamesWonHard;
    public Integer cSeshGamesWonExpert;
    public Integer cSeshGamesStarted;
    public Integer cSeshGamesWon;
    public Integer cLTGameTime;
    public Integer cGameHints;
    public Integer cLTHints;
    public Integer cWinStreak;
    public Integer cLTBestWinStreak;
    public Integer cLastGameHints;
    public Integer cLTGamesStartedEasy;
    public Integer cLTGamesStartedMedium;
    public Integer cLTGamesStartedHard;
    public Integer cLTGamesStartedExpert;
    public Integer cLTGamesWonEasy;
    public Integer cLTGamesWonMedium;
    public Integer cLTGamesWonHard;
    public Integer cLTGamesWonExpert;
    public Integer cGameInGameAds;
    public Integer cLTInGameAds;
    /**
     * In microseconds. Its initial value of 0 makes getUniqueKeywords measure the gap from the
     * epoch, so every time-since-last-full keyword reads YES until a real timestamp is stored.
     */
    public Long lastFullImpTimestamp;
    /**
     * newGameStarted and gameWon read values 0 to 3 as Easy, Medium, Hard and Expert. Any other
     * value skips the per-difficulty counters and first-difficulty events. The field is unboxed in
     * those comparisons, so it must not be null.
     */
    public Integer cIntDifficulty;
    public Integer cIntGameMode;
    public Integer cIntTimeTillInGameAd;
    public Integer cIntHintMode;

    /**
     * Reported as-is in both event parameter maps, or as "tos_null" when it is null.
     */
    public Integer cIntSettingGroupNumber;
    @TOSExcludeFromGson
    public boolean gameWonInterstitialJustShown;

    /**
     * Null whenever no banner timer is running. resetBannerTimer builds the handler with new
     * Handler(), which binds it to the calling thread's Looper, so that call must come from a
     * thread that has one.
     */
    @TOSExcludeFromGson
    private Handler bannerTimerHandler;
    /**
     * The runnable posts itself again on each run, so a banner fetch repeats every 30000 ms until
     * stopAndKillBannerTimer removes its callbacks. It reads bannerTimerHandler each time it runs,
     * so after a reset it reposts on the new handler.
     */
    private Runnable bannerTimerRunnable = new Runnable() {
        public void run() {
            // Rescheduling comes before the fetch, so the next run is counted 30 seconds from the
            // start of this run, not from when fetchBanner returns.
            bannerTimerHandler.postDelayed(bannerTimerRunnable, 30000);
            TOSAdHelper.getInstance().fetchBanner(TOSApplication.getAppContext().getString(R.string.kSudokuMoPubBanner));
        }
    };

    /**
     * Pairs three MoPub-named resources (banner, new game, game won) with APS-named ones. The
     * on-resume, hint and in-game ids have no entry, so looking them up in either map returns
     * null. It runs during static initialization, so it needs the application context already in
     * place.
     */
    private static Map<String, String> createApsIdFromMpId() {
        Context context = TOSApplication.getAppContext();
        Map<String, String> tempApsIdFromMpId = new HashMap<String, String>();
        tempApsIdFromMpId.put(context.getString(R.string.kSudokuMoPubBanner), context.getString(R.string.kSudokuAPSBanner));
        tempApsIdFromMpId.put(context.getString(R.string.kSudokuMoPubFullNewGame), context.getString(R.string.kSudokuAPSVideoNewGame));
        tempApsIdFromMpId.put(context.getString(R.string.kSudokuMoPubFullGameWon), context.getString(R.string.kSudokuAPSVideoGameWon));
        return tempApsIdFromMpId;
    }

    /**
     * The guard makes construction fail once an instance exists, so only the first-use path in
     * getInstance creates one. Every counter read without a null check elsewhere (streaks,
     * per-difficulty counts, days with wins) starts at 0 here so that unboxing succeeds.
     */
    private TOSUniques() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // Zero means no full-screen impression has been recorded; getUniqueKeywords then measures
        // from the epoch.
        lastFullImpTimestamp = 0L;

        // ANALYTICS
        cDaysActiveWins = 0;
        cDaysActiveWinsUTC = 0;
        cLTGamesWon = 0;
        cLTGamesStarted = 0;
        // Starting at "1.15" makes a fresh install's first start count toward
        // cGamesStartedCurrentVersion, taking it from 0 to 1, instead of taking the reset branch.
        latestStartVersion = "1.15";
        latestWinVersion = "1.15";
        cGamesWonCurrentVersion = 0;
        cGamesStartedCurrentVersion = 0;
        cSeshGamesWon = 0;
        cSeshGamesWonEasy = 0;
        cSeshGamesWonMedium = 0;
        cSeshGamesWonHard = 0;
        cSeshGamesWonExpert = 0;
        cSeshGamesStarted = 0;
        cSeshGamesStartedEasy = 0;
        cSeshGamesStartedMedium = 0;
        cSeshGamesStartedHard = 0;
        cSeshGamesStartedExpert = 0;
        cLTGameTime = 0;
        cGameHints = 0;
        cLTHints = 0;
        cWinStreak = 0;
        cLTBestWinStreak = 0;
        cLastGameHints = 0;
        cLTGamesStartedEasy = 0;
        cLTGamesStartedMedium = 0;
        cLTGamesStartedHard = 0;
        cLTGamesStartedExpert = 0;
        cLTGamesWonEasy = 0;
        cLTGamesWonMedium = 0;
        cLTGamesWonHard = 0;
        cLTGamesWonExpert = 0;
        cGameInGameAds = 0;
        cLTInGameAds = 0;

        cIntDifficulty = 0;
        cIntGameMode = 0;
        cIntTimeTillInGameAd = 0;
        cIntHintMode = 0;
        cIntSettingGroupNumber = 0;
    }

    /**
     * The whole method holds the class lock, so no caller sees the instance before prefs and
     * editor are set. On first use, loadState runs first and may already set sSoleInstance from
     * stored JSON. The inner test then builds a fresh instance only when nothing was stored.
     */
    public static synchronized TOSUniques getInstance() {
        if (sSoleInstance == null) { // if there is no instance available... create new one
            synchronized (TOSUniques.class) {
                // Only load state the first time getInstance() is called
                loadState();

                // If loadState has already set sSoleInstance from stored JSON, this check skips
                // construction. That matters because the constructor's own guard would throw in
                // that case.
                if (sSoleInstance == null) {
                    sSoleInstance = new TOSUniques();
                }

                // This runs for a loaded instance as well as a new one, so a Gson-built object
                // gets live preferences and an editor before any caller sees it.
                sSoleInstance.prefs = TOSApplication.getSharedPrefs();
                sSoleInstance.editor = sSoleInstance.prefs.edit();
                // Cleared on every first load, so the flag never survives from a saved state into
                // a new process.
                sSoleInstance.gameWonInterstitialJustShown = false;
            }
        }
        return sSoleInstance;
    }

    //Make singleton from serialize and deserialize operation.
    protected TOSUniques readResolve() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - readResolve()");
        // Java deserialization swaps the object read from the stream for the shared instance, so
        // field values carried by the stream are discarded and there is never a second live copy.
        return getInstance();
    }

    /**
     * Serializes the shared instance rather than this. That is the same object whenever callers
     * reach it through getInstance. It needs editor, which getInstance sets, so calling it on an
     * instance that getInstance never handed out would hit a null editor.
     */
    public void saveState() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - saveState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // Built with the same exclusion strategy as loadState, so the fields written here are the
        // same fields read back.
        String jsonString = gson.toJson(sSoleInstance);
        editor.putString("TOSUniques-sSoleInstance-Object", jsonString);
        // commit writes to disk synchronously and blocks until the write finishes, so this call
        // should not be made where a pause on the calling thread matters.
        editor.commit();
    }

    /**
     * {@link TOSUniques#loadState} should only be called once. It will be called internally the first time
     * that {@link TOSUniques#getInstance} is called. Therefore, it also doesn't have to check if the
     * sSoleInstance object has be set yet because it is only called the first time that 
     * {@link TOSUniques#getInstance} is called.
     */
    public static void loadState() {
        // Runs before the shared instance is assigned, so it reads preferences through
        // TOSApplication directly rather than through the prefs field.
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - loadState()");
        Gson gson = new GsonBuilder().setExclusionStrategies(new TOSGsonExclusionStrategy()).create();
        // The empty default means nothing has been stored. In that case sSoleInstance stays null
        // and getInstance goes on to construct a fresh instance.
        String storedJsonFromAppPrefs = TOSApplication.getSharedPrefs().getString("TOSUniques-sSoleInstance-Object", "");
        if (!storedJsonFromAppPrefs.equals("")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - loadState() loaded from saved state");
            // Malformed stored JSON makes fromJson throw, and the exception passes up through
            // getInstance without an instance being assigned.
            sSoleInstance = gson.fromJson(storedJsonFromAppPrefs, TOSUniques.class);
        }
    }

    /**
     * This reads the key TOSAnalytics saves under, not this class's key. It returns true only
     * while no analytics state has been saved, so it turns false after the first TOSAnalytics save.
     */
    public static boolean isFirstOpenOnlyUseInTOSLifecycleMainApplicationOnCreateMethod() {
        String storedAnalyticsJson = TOSApplication.getSharedPrefs().getString("TOSAnalytics-sSoleInstance-Object", "");
        if (storedAnalyticsJson.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zeroes only the per-session counters in memory and leaves the lifetime ones alone. Nothing
     * is written to storage here, so the zeros are kept only once saveState runs.
     */
    public void handleStartOfSession() {
        cSeshGamesWon = 0;
        cSeshGamesWonEasy = 0;
        cSeshGamesWonMedium = 0;
        cSeshGamesWonHard = 0;
        cSeshGamesWonExpert = 0;
        cSeshGamesStarted = 0;
        cSeshGamesStartedEasy = 0;
        cSeshGamesStartedMedium = 0;
        cSeshGamesStartedHard = 0;
        cSeshGamesStartedExpert = 0;
    }

    /**
     * Does nothing unless both stop timestamps are non-null, so the first start after install,
     * before either has been recorded, fetches no banner here.
     */
    public void handleMainActivityOnStart() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - handleMainActivityOnStart()");
        if (TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp != null && TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp != null) {
            // Example: a lifecycle stop at 100 and a main-activity stop at 200 return here. Equal
            // values, or a lifecycle stop that is later, continue to the banner refresh.
            if (TOSLifecycle.getInstance().latestLifecycleOnStopTimestamp < TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp) {
                // Prevent being called twice on resume
                return;
            }
            // Before the SDK is initialized, no banner is fetched on this path;
            // mopubInitAndStartupFinished does the first fetch and starts the timer once startup
            // completes.
            if (MoPub.isSdkInitialized()) {
                TOSAdHelper.getInstance().fetchBanner(TOSApplication.getAppContext().getString(R.string.kSudokuMoPubBanner));
                resetBannerTimer();
            }
        }
    }

    /**
     * Stops the banner timer before saving, so no further fetch is queued while the app is
     * stopped. The save uses commit, so it finishes before this method returns.
     */
    public void handleLifecycleOnStop() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - handleLifecycleOnStop()");
        stopAndKillBannerTimer();
        saveState();
    }

    /**
     * Copies values from three earlier JSON blobs into this object and into the TOSAnalytics,
     * TOSAdalytics and TOSLegal instances. All three arguments must be non-null because equals is
     * called on them, and prefs and editor must already be set through getInstance. An empty
     * string or "{}" skips that blob's section.
     */
    public void migrateToTosSdk(String storedAnalyticsJson, String storedUniquesJson, String storedLegalJson) {
        // Within this section, each JSON key is copied only when it is present and not JSON null.
        // Absent keys leave the target fields at their current values.
        if (!storedAnalyticsJson.equals("") && !storedAnalyticsJson.equals("{}")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - Migrating Pre tos-sdk Analytics");
            // parseString throws on malformed text, and getAsJsonObject throws if the top-level
            // value is not an object. Either exception ends the migration before anything is
            // saved.
            JsonObject analyticsJson = JsonParser.parseString(storedAnalyticsJson).getAsJsonObject();

            // "not_set" marks a missing id, so any stored value, including an empty one, replaces
            // tosId.
            if (!prefs.getString("tos_id", "not_set").equals("not_set")) {
                TOSAnalytics.getInstance().tosId = prefs.getString("tos_id", "not_set");
            }

            // tos_group_number is read first. When only sg_group_number is present, its value is
            // copied forward into tos_group_number and committed, so later reads find it under the
            // newer key. Either way, -1 stands for a missing key.
            if (prefs.getInt("tos_group_number", -1) != -1) {
                TOSAnalytics.getInstance().tosGroup = prefs.getInt("tos_group_number", -1);
            } else if (prefs.getInt("sg_group_number", -1) != -1) {
                TOSAnalytics.getInstance().tosGroup = prefs.getInt("sg_group_number", -1);
                editor.putInt("tos_group_number", TOSAnalytics.getInstance().tosGroup);
                editor.commit();
            }

            // The JSON value is used only when neither preference key supplied a group. Example:
            // both keys missing, tosGroup still null, JSON tosGroup 4, so the result is 4.
            if (TOSAnalytics.getInstance().tosGroup == null) {
                TOSAnalytics.getInstance().tosGroup = !(analyticsJson.get("tosGroup") == null) && !analyticsJson.get("tosGroup").isJsonNull() ? analyticsJson.get("tosGroup").getAsInt() : null;
            }

            if (TOSAnalytics.getInstance().tosGroupSub == null) {
                TOSAnalytics.getInstance().tosGroupSub = !(analyticsJson.get("tosGroupSub") == null) && !analyticsJson.get("tosGroupSub").isJsonNull() ? analyticsJson.get("tosGroupSub").getAsInt() : null;
            }

            if (TOSAnalytics.getInstance().tosGroupSubSub == null) {
                TOSAnalytics.getInstance().tosGroupSubSub = !(analyticsJson.get("tosGroupSubSub") == null) && !analyticsJson.get("tosGroupSubSub").isJsonNull() ? analyticsJson.get("tosGroupSubSub").getAsInt() : null;
            }

            // Several JSON keys differ from the target field names, for example installDate feeds
            // installTimestamp and cPreviousSeshEndDate feeds previousSeshEndTimestamp. Values are
            // copied as stored, with no unit conversion.
            if (!(analyticsJson.get("installDate") == null) && !analyticsJson.get("installDate").isJsonNull()) {
                TOSAnalytics.getInstance().installTimestamp = analyticsJson.get("installDate").getAsLong();
            }

            if (!(analyticsJson.get("cPreviousSeshEndDate") == null) && !analyticsJson.get("cPreviousSeshEndDate").isJsonNull()) {
                TOSAnalytics.getInstance().previousSeshEndTimestamp = analyticsJson.get("cPreviousSeshEndDate").getAsLong();
            }

            if (!(analyticsJson.get("cSeshStartTimestamp") == null) && !analyticsJson.get("cSeshStartTimestamp").isJsonNull()) {
                TOSAnalytics.getInstance().cSeshStartTimestamp = analyticsJson.get("cSeshStartTimestamp").getAsLong();
            }

            if (!(analyticsJson.get("cLTSeshCount") == null) && !analyticsJson.get("cLTSeshCount").isJsonNull()) {
                TOSAnalytics.getInstance().cLTSeshCount = analyticsJson.get("cLTSeshCount").getAsInt();
            }

            if (!(analyticsJson.get("lifetimeSecondsActive") == null) && !analyticsJson.get("lifetimeSecondsActive").isJsonNull()) {
                // Read as BigDecimal, so fractional seconds stored in the JSON survive the copy.
                TOSAnalytics.getInstance().lifetimeSecondsActiveBank = analyticsJson.get("lifetimeSecondsActive").getAsBigDecimal();
            }

            if (!(analyticsJson.get("previousSeshStartDate") == null) && !analyticsJson.get("previousSeshStartDate").isJsonNull()) {
                TOSAnalytics.getInstance().previousSeshStartTimestamp = analyticsJson.get("previousSeshStartDate").getAsLong();
            }

            if (!(analyticsJson.get("cDaysActive") == null) && !analyticsJson.get("cDaysActive").isJsonNull()) {
                TOSAnalytics.getInstance().cDaysActive = analyticsJson.get("cDaysActive").getAsInt();
            }

            // The two days-with-wins counters come from the analytics blob but are stored on this
            // object, not on TOSAnalytics.
            if (!(analyticsJson.get("cDaysActiveWins") == null) && !analyticsJson.get("cDaysActiveWins").isJsonNull()) {
                this.cDaysActiveWins = analyticsJson.get("cDaysActiveWins").getAsInt();
            }

            if (!(analyticsJson.get("cDaysActiveUTC") == null) && !analyticsJson.get("cDaysActiveUTC").isJsonNull()) {
                TOSAnalytics.getInstance().cDaysActiveUTC = analyticsJson.get("cDaysActiveUTC").getAsInt();
            }

            if (!(analyticsJson.get("cDaysActiveWinsUTC") == null) && !analyticsJson.get("cDaysActiveWinsUTC").isJsonNull()) {
                this.cDaysActiveWinsUTC = analyticsJson.get("cDaysActiveWinsUTC").getAsInt();
            }

            // These two assignments run whenever this section runs, even when the keys are absent.
            // An absent code parses "0" into 0. A stored code that is not a decimal integer makes
            // Integer.parseInt throw NumberFormatException.
            TOSAnalytics.getInstance().firstInstallVersionCode = Integer.parseInt(prefs.getString("firstInstallVersionCode", "0"));
            TOSAnalytics.getInstance().firstInstallVersion = prefs.getString("firstInstallVersion", "0");

            // latestWinDate feeds latestWinTimestamp, which gameWon divides by 1000 to build a
            // Date, so the stored number is read as microseconds.
            if (!(analyticsJson.get("latestWinDate") == null) && !analyticsJson.get("latestWinDate").isJsonNull()) {
                this.latestWinTimestamp = analyticsJson.get("latestWinDate").getAsLong();
            }

            if (!(analyticsJson.get("cLTGamesWon") == null) && !analyticsJson.get("cLTGamesWon").isJsonNull()) {
                this.cLTGamesWon = analyticsJson.get("cLTGamesWon").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesStarted") == null) && !analyticsJson.get("cLTGamesStarted").isJsonNull()) {
                this.cLTGamesStarted = analyticsJson.get("cLTGamesStarted").getAsInt();
            }

            if (!(analyticsJson.get("cGamesWonCurrentVersion") == null) && !analyticsJson.get("cGamesWonCurrentVersion").isJsonNull()) {
                this.cGamesWonCurrentVersion = analyticsJson.get("cGamesWonCurrentVersion").getAsInt();
            }

            if (!(analyticsJson.get("cGamesStartedCurrentVersion") == null) && !analyticsJson.get("cGamesStartedCurrentVersion").isJsonNull()) {
                this.cGamesStartedCurrentVersion = analyticsJson.get("cGamesStartedCurrentVersion").getAsInt();
            }

            // Session counters are restored here as well; a handleStartOfSession call that follows
            // will zero them again.
            if (!(analyticsJson.get("cSeshGamesWon") == null) && !analyticsJson.get("cSeshGamesWon").isJsonNull()) {
                this.cSeshGamesWon = analyticsJson.get("cSeshGamesWon").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesStarted") == null) && !analyticsJson.get("cSeshGamesStarted").isJsonNull()) {
                this.cSeshGamesStarted = analyticsJson.get("cSeshGamesStarted").getAsInt();
            }

            if (!(analyticsJson.get("cLastGameTime") == null) && !analyticsJson.get("cLastGameTime").isJsonNull()) {
                this.cLastGameTime = analyticsJson.get("cLastGameTime").getAsInt();
            }

            if (!(analyticsJson.get("cLastGameWon") == null) && !analyticsJson.get("cLastGameWon").isJsonNull()) {
                this.cLastGameWon = analyticsJson.get("cLastGameWon").getAsInt();
            }

            if (!(analyticsJson.get("cLTBestTime") == null) && !analyticsJson.get("cLTBestTime").isJsonNull()) {
                this.cLTBestTime = analyticsJson.get("cLTBestTime").getAsInt();
            }

            if (!(analyticsJson.get("cLTGameTime") == null) && !analyticsJson.get("cLTGameTime").isJsonNull()) {
                this.cLTGameTime = analyticsJson.get("cLTGameTime").getAsInt();
            }

            if (!(analyticsJson.get("cGameHints") == null) && !analyticsJson.get("cGameHints").isJsonNull()) {
                this.cGameHints = analyticsJson.get("cGameHints").getAsInt();
            }

            if (!(analyticsJson.get("cLTHints") == null) && !analyticsJson.get("cLTHints").isJsonNull()) {
                this.cLTHints = analyticsJson.get("cLTHints").getAsInt();
            }

            if (!(analyticsJson.get("cWinStreak") == null) && !analyticsJson.get("cWinStreak").isJsonNull()) {
                this.cWinStreak = analyticsJson.get("cWinStreak").getAsInt();
            }

            if (!(analyticsJson.get("cLTBestWinStreak") == null) && !analyticsJson.get("cLTBestWinStreak").isJsonNull()) {
                this.cLTBestWinStreak = analyticsJson.get("cLTBestWinStreak").getAsInt();
            }

            if (!(analyticsJson.get("cLastGameHints") == null) && !analyticsJson.get("cLastGameHints").isJsonNull()) {
                this.cLastGameHints = analyticsJson.get("cLastGameHints").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesStartedEasy") == null) && !analyticsJson.get("cLTGamesStartedEasy").isJsonNull()) {
                this.cLTGamesStartedEasy = analyticsJson.get("cLTGamesStartedEasy").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesStartedEasy") == null) && !analyticsJson.get("cSeshGamesStartedEasy").isJsonNull()) {
                this.cSeshGamesStartedEasy = analyticsJson.get("cSeshGamesStartedEasy").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesStartedMedium") == null) && !analyticsJson.get("cLTGamesStartedMedium").isJsonNull()) {
                this.cLTGamesStartedMedium = analyticsJson.get("cLTGamesStartedMedium").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesStartedMedium") == null) && !analyticsJson.get("cSeshGamesStartedMedium").isJsonNull()) {
                this.cSeshGamesStartedMedium = analyticsJson.get("cSeshGamesStartedMedium").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesStartedHard") == null) && !analyticsJson.get("cLTGamesStartedHard").isJsonNull()) {
                this.cLTGamesStartedHard = analyticsJson.get("cLTGamesStartedHard").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesStartedHard") == null) && !analyticsJson.get("cSeshGamesStartedHard").isJsonNull()) {
                this.cSeshGamesStartedHard = analyticsJson.get("cSeshGamesStartedHard").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesStartedExpert") == null) && !analyticsJson.get("cLTGamesStartedExpert").isJsonNull()) {
                this.cLTGamesStartedExpert = analyticsJson.get("cLTGamesStartedExpert").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesStartedExpert") == null) && !analyticsJson.get("cSeshGamesStartedExpert").isJsonNull()) {
                this.cSeshGamesStartedExpert = analyticsJson.get("cSeshGamesStartedExpert").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesWonEasy") == null) && !analyticsJson.get("cLTGamesWonEasy").isJsonNull()) {
                this.cLTGamesWonEasy = analyticsJson.get("cLTGamesWonEasy").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesWonEasy") == null) && !analyticsJson.get("cSeshGamesWonEasy").isJsonNull()) {
                this.cSeshGamesWonEasy = analyticsJson.get("cSeshGamesWonEasy").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesWonMedium") == null) && !analyticsJson.get("cLTGamesWonMedium").isJsonNull()) {
                this.cLTGamesWonMedium = analyticsJson.get("cLTGamesWonMedium").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesWonMedium") == null) && !analyticsJson.get("cSeshGamesWonMedium").isJsonNull()) {
                this.cSeshGamesWonMedium = analyticsJson.get("cSeshGamesWonMedium").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesWonHard") == null) && !analyticsJson.get("cLTGamesWonHard").isJsonNull()) {
                this.cLTGamesWonHard = analyticsJson.get("cLTGamesWonHard").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesWonHard") == null) && !analyticsJson.get("cSeshGamesWonHard").isJsonNull()) {
                this.cSeshGamesWonHard = analyticsJson.get("cSeshGamesWonHard").getAsInt();
            }

            if (!(analyticsJson.get("cLTGamesWonExpert") == null) && !analyticsJson.get("cLTGamesWonExpert").isJsonNull()) {
                this.cLTGamesWonExpert = analyticsJson.get("cLTGamesWonExpert").getAsInt();
            }

            if (!(analyticsJson.get("cSeshGamesWonExpert") == null) && !analyticsJson.get("cSeshGamesWonExpert").isJsonNull()) {
                this.cSeshGamesWonExpert = analyticsJson.get("cSeshGamesWonExpert").getAsInt();
            }

            if (!(analyticsJson.get("cGameInGameAds") == null) && !analyticsJson.get("cGameInGameAds").isJsonNull()) {
                this.cGameInGameAds = analyticsJson.get("cGameInGameAds").getAsInt();
            }

            if (!(analyticsJson.get("cLTInGameAds") == null) && !analyticsJson.get("cLTInGameAds").isJsonNull()) {
                this.cLTInGameAds = analyticsJson.get("cLTInGameAds").getAsInt();
            }

            if (!(analyticsJson.get("cIntDifficulty") == null) && !analyticsJson.get("cIntDifficulty").isJsonNull()) {
                this.cIntDifficulty = analyticsJson.get("cIntDifficulty").getAsInt();
            }

            if (!(analyticsJson.get("cIntGameMode") == null) && !analyticsJson.get("cIntGameMode").isJsonNull()) {
                this.cIntGameMode = analyticsJson.get("cIntGameMode").getAsInt();
            }

            if (!(analyticsJson.get("cIntTimeTillInGameAd") == null) && !analyticsJson.get("cIntTimeTillInGameAd").isJsonNull()) {
                this.cIntTimeTillInGameAd = analyticsJson.get("cIntTimeTillInGameAd").getAsInt();
            }

            if (!(analyticsJson.get("cIntHintMode") == null) && !analyticsJson.get("cIntHintMode").isJsonNull()) {
                this.cIntHintMode = analyticsJson.get("cIntHintMode").getAsInt();
            }

            if (!(analyticsJson.get("cIntSettingGroupNumber") == null) && !analyticsJson.get("cIntSettingGroupNumber").isJsonNull()) {
                this.cIntSettingGroupNumber = analyticsJson.get("cIntSettingGroupNumber").getAsInt();
            }

            // Merges nested maps rather than replacing them. Existing inner maps are kept and
            // matching keys are overwritten. Example: existing a maps to {y:1} and the JSON has a
            // mapping to {x:2}, so the result is a mapping to {x:1... no: {y:1, x:2}. Every inner
            // value must be a JSON number, since each one is read with getAsInt.
            if (!(analyticsJson.get("adLTGeneralData") == null) && !analyticsJson.get("adLTGeneralData").isJsonNull()) {
                if (TOSAdalytics.getInstance().adLTGeneralData == null) { TOSAdalytics.getInstance().adLTGeneralData = new HashMap<>();}
                for (Map.Entry<String, JsonElement> adLTGeneralDataEntry : analyticsJson.get("adLTGeneralData").getAsJsonObject().entrySet()) {
                    if (TOSAdalytics.getInstance().adLTGeneralData.get(adLTGeneralDataEntry.getKey()) == null) {
                        TOSAdalytics.getInstance().adLTGeneralData.put(adLTGeneralDataEntry.getKey(), new HashMap<>());
                    }
                    for (Map.Entry<String, JsonElement> adLTGeneralDataEventEntry : adLTGeneralDataEntry.getValue().getAsJsonObject().entrySet()) {
                        TOSAdalytics.getInstance().adLTGeneralData.get(adLTGeneralDataEntry.getKey()).put(adLTGeneralDataEventEntry.getKey(), adLTGeneralDataEventEntry.getValue().getAsInt());
                    }
                }
            }

            if (!(analyticsJson.get("sendAllAdalytics2Events") == null) && !analyticsJson.get("sendAllAdalytics2Events").isJsonNull()) {
                TOSAdalytics.getInstance().sendAllAdalytics2Events = analyticsJson.get("sendAllAdalytics2Events").getAsBoolean();
            }

            if (!(analyticsJson.get("cLTImpLevRev") == null) && !analyticsJson.get("cLTImpLevRev").isJsonNull()) {
                TOSAdalytics.getInstance().cLTImpLevRev = analyticsJson.get("cLTImpLevRev").getAsBigDecimal();
            }

            // All three instances are saved here, before the version and legal steps below. The
            // version fields set further down reach storage on the next saveState, not in this
            // one.
            TOSAnalytics.getInstance().saveState();
            saveState();
            TOSAdalytics.getInstance().saveState();
        }

        // This section only logs; none of the uniques blob's values are copied.
        if (!storedUniquesJson.equals("") && !storedUniquesJson.equals("{}")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - Migrating Pre tos-sdk Uniques");
        }

        // "no_wins" marks a missing preference. A stored value such as "1.14" makes the next
        // gameWon take its reset branch, setting cGamesWonCurrentVersion to 0 and the version to
        // "1.15".
        if (!prefs.getString("lastWinVersion", "no_wins").equals("no_wins")) {
            latestWinVersion = prefs.getString("lastWinVersion", "no_wins");
        }
        // Always set, whatever the blobs held, so the next newGameStarted sees a value other than
        // "1.15", resets cGamesStartedCurrentVersion to 0 and stores "1.15".
        latestStartVersion = "0.0";

        if (!storedLegalJson.equals("") && !storedLegalJson.equals("{}")) {
            if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques - Migrating Pre tos-sdk Legal");
            JsonObject legalJson = JsonParser.parseString(storedLegalJson).getAsJsonObject();

            // Stays empty when the key is missing. An empty string matches no case below, so the
            // code stays -1 and the status falls to NEVER_REQUESTED.
            String dataRequestStatusString = "";
            TOSLegal.TOSDataRequestStatus dataRequestStatus;

            if (!(legalJson.get("dataRequestStatus") == null) && !legalJson.get("dataRequestStatus").isJsonNull()) {
                dataRequestStatusString = legalJson.get("dataRequestStatus").getAsString();
            }

            // Maps the stored name to a code and then the code to the enum. Example:
            // "TOS_DATA_REQUEST_STATUS_READY" gives 3, which gives READY. Any unrecognized string
            // ends at NEVER_REQUESTED.
            int dataRequestStatusCode = -1;
            switch (dataRequestStatusString) {
                case "TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED":
                    dataRequestStatusCode = 0;
                    break;
                case "TOS_DATA_REQUEST_STATUS_REQUESTING":
                    dataRequestStatusCode = 1;
                    break;
                case "TOS_DATA_REQUEST_STATUS_REQUESTED":
                    dataRequestStatusCode = 2;
                    break;
                case "TOS_DATA_REQUEST_STATUS_READY":
                    dataRequestStatusCode = 3;
                    break;
            }

            switch (dataRequestStatusCode) {
                case 0:
                    dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;
                    break;
                case 1:
                    dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTING;
                    break;
                case 2:
                    dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_REQUESTED;
                    break;
                case 3:
                    dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_READY;
                    break;
                default:
                    dataRequestStatus = TOSLegal.TOSDataRequestStatus.TOS_DATA_REQUEST_STATUS_NEVER_REQUESTED;
                    break;
            }

            // Unlike the other legal fields, this one is written whenever the legal blob is
            // present, even if its key was missing.
            TOSLegal.getInstance().dataRequestStatus = dataRequestStatus;

            if (!(legalJson.get("cGDPRAppliesString") == null) && !legalJson.get("cGDPRAppliesString").isJsonNull()) {
                TOSLegal.getInstance().cGDPRAppliesString = legalJson.get("cGDPRAppliesString").getAsString();
            }

            if (!(legalJson.get("dataRequestedDate") == null) && !legalJson.get("dataRequestedDate").isJsonNull()) {
                TOSLegal.getInstance().dataRequestedDate = legalJson.get("dataRequestedDate").getAsLong();
            }

            if (!(legalJson.get("cDataRequestId") == null) && !legalJson.get("cDataRequestId").isJsonNull()) {
                TOSLegal.getInstance().cDataRequestId = legalJson.get("cDataRequestId").getAsString();
            }

            if (!(legalJson.get("retryDeleteDataRequest") == null) && !legalJson.get("retryDeleteDataRequest").isJsonNull()) {
                TOSLegal.getInstance().retryDeleteDataRequest = legalJson.get("retryDeleteDataRequest").getAsBoolean();
            }

            if (!(legalJson.get("doNotSell") == null) && !legalJson.get("doNotSell").isJsonNull()) {
                TOSLegal.getInstance().doNotSell = legalJson.get("doNotSell").getAsBoolean();
            }

            if (!(legalJson.get("cTermsAndPrivacyNoticeShown") == null) && !legalJson.get("cTermsAndPrivacyNoticeShown").isJsonNull()) {
                TOSLegal.getInstance().cTermsAndPrivacyNoticeShown = legalJson.get("cTermsAndPrivacyNoticeShown").getAsBoolean();
            }

            if (!(legalJson.get("cTermsAndPrivacyAccepted") == null) && !legalJson.get("cTermsAndPrivacyAccepted").isJsonNull()) {
                TOSLegal.getInstance().cTermsAndPrivacyAccepted = legalJson.get("cTermsAndPrivacyAccepted").getAsBoolean();
            }

            if (!(legalJson.get("cTermsAndPrivacyAcceptedDate") == null) && !legalJson.get("cTermsAndPrivacyAcceptedDate").isJsonNull()) {
                TOSLegal.getInstance().cTermsAndPrivacyAcceptedDate = legalJson.get("cTermsAndPrivacyAcceptedDate").getAsLong();
            }

            if (!(legalJson.get("cLimitAdTrackingEnabled") == null) && !legalJson.get("cLimitAdTrackingEnabled").isJsonNull()) {
                TOSLegal.getInstance().cLimitAdTrackingEnabled = legalJson.get("cLimitAdTrackingEnabled").getAsBoolean();
            }

            // Runs only when the legal blob was present, so TOSLegal is saved by this method in
            // that case alone.
            TOSLegal.getInstance().saveState();
        }
    }

    /**
     * Always reports "0", whatever the counters hold. It needs TOSAnalytics.firebaseAnalytics to
     * be set before the call.
     */
    public void firstSeshSDKsInitialized() {
        TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("HAS_WON_GAME", "0");
    }

    /**
     * Derives the flag from the lifetime win count. Example: 0 wins gives "0", and 3 wins gives
     * "1".
     */
    public void firstTOSSDKSeshSDKsInitialized() {
        // cLTGamesWon is unboxed here, so it must be non-null. The constructor sets it to 0, and
        // migration only ever writes a number into it.
        if (cLTGamesWon > 0) {
            TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("HAS_WON_GAME", "1");
        } else {
            TOSAnalytics.getInstance().firebaseAnalytics.setUserProperty("HAS_WON_GAME", "0");
        }
    }

    // UNIQUE CUSTOM FUNCTIONS
    public boolean bannerEnabled() {
        // Returns false when the key has never been written.
        return prefs.getBoolean("isBannerEnabled", false);
    }

    /**
     * Moves every game_history row into game_history_archive and leaves an empty game_history, so
     * all dbGet queries return their no-row results until new games are saved. Each call appends
     * to the archive, so rows from repeated calls pile up there.
     */
    public void handleDeleteDataRequest() {
        SQLiteDatabase myDB = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        // Created before the transaction starts. With IF NOT EXISTS, a second call keeps the
        // archive and its earlier rows.
        myDB.execSQL("CREATE TABLE IF NOT EXISTS game_history_archive (start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,int_win_flag INTEGER NOT NULL,int_difficulty INTEGER NOT NULL,int_time INTEGER NOT NULL);");
        myDB.beginTransaction();
        // SELECT * copies columns by position, which works because both CREATE statements list the
        // same five columns in the same order. game_history must exist, since this statement reads
        // from it.
        myDB.execSQL("INSERT INTO game_history_archive SELECT * FROM game_history");
        myDB.execSQL("DROP TABLE game_history");
        myDB.execSQL("CREATE TABLE IF NOT EXISTS game_history (start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,int_win_flag INTEGER NOT NULL,int_difficulty INTEGER NOT NULL,int_time INTEGER NOT NULL);");
        // Marking success before endTransaction is what lets the copy, drop and re-create commit
        // together. Without the mark, endTransaction rolls all three back.
        myDB.setTransactionSuccessful(); //commit your changes
        myDB.endTransaction();
        myDB.close();
    }


    /**
     * Applies restrictive data-sharing settings to AppsFlyer, to both Facebook SDK entry points
     * (limited data use, with both location arguments 0), and to Unity ads metadata with consent
     * false. The Unity change takes effect through commit.
     */
    public void enableDoNotSell() {
        AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
        FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        com.facebook.ads.AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        MetaData metaData = new MetaData(TOSApplication.getAppContext());
        metaData.set("privacy.consent", false);
        metaData.commit();
    }

    /**
     * Clears the Facebook options on both entry points and commits Unity consent as true.
     */
    public void disableDoNotSell() {
        FacebookSdk.setDataProcessingOptions(new String[] {});
        com.facebook.ads.AdSettings.setDataProcessingOptions(new String[] {});
        MetaData metaData = new MetaData(TOSApplication.getAppContext());
        metaData.set("privacy.consent", true);
        metaData.commit();
    }
    // UNIQUE DATA LOGGING

    // FIREBASE ANALYTICS
    public Map<String, Object> uniqueAnalyticsEventParams() {
        // Every key is always present, because a null value is replaced by the string "tos_null".
        // Values are therefore a mix of Integer and String, and consumers must accept both.
        Map<String, Object> currentValues = new HashMap<String, Object>();

        currentValues.put("cDaysActiveWins", cDaysActiveWins != null ? this.cDaysActiveWins : "tos_null");
        currentValues.put("cLTBestTime", cLTBestTime != null ? this.cLTBestTime : "tos_null");

        currentValues.put("cSeshGamesWon", cSeshGamesWon != null ? cSeshGamesWon : "tos_null");
        currentValues.put("cSeshGamesStarted", cSeshGamesStarted != null ? cSeshGamesStarted : "tos_null");

        currentValues.put("cIntDifficulty", cIntDifficulty != null ? cIntDifficulty : "tos_null");
        // cGameTime reads preferences twice here, once for the test and once for the value, so
        // both reads see the same stored key unless it changes in between.
        currentValues.put("cGameTime", cGameTime() != null ? cGameTime() : "tos_null");
        // cWinFlag returns -1 rather than null when the flag is absent, so this entry is never
        // "tos_null".
        currentValues.put("cWinFlag", cWinFlag() != null ? cWinFlag() : "tos_null");

        currentValues.put("cLTGamesWon", cLTGamesWon != null ? cLTGamesWon : "tos_null");
        currentValues.put("cLTGamesStarted", cLTGamesStarted != null ? cLTGamesStarted : "tos_null");
        currentValues.put("cIntGameMode", cIntGameMode != null ? cIntGameMode : "tos_null");
        currentValues.put("cIntTimeTillInGameAd", cIntTimeTillInGameAd != null ? cIntTimeTillInGameAd : "tos_null");

        currentValues.put("cIntHintMode", cIntHintMode != null ? cIntHintMode : "tos_null");
        currentValues.put("cIntSettingGroupNumber", cIntSettingGroupNumber != null ? cIntSettingGroupNumber : "tos_null");

        return currentValues;
    }

    /**
     * Builds the same kind of map as uniqueAnalyticsEventParams but with 11 keys instead of 13. It
     * leaves out cIntTimeTillInGameAd and cIntHintMode, with the same "tos_null" replacement for
     * nulls.
     */
    public Map<String, Object> uniqueAdalytics2EventParams() {
        Map<String, Object> currentValues = new HashMap<String, Object>();

        currentValues.put("cDaysActiveWins", cDaysActiveWins != null ? this.cDaysActiveWins : "tos_null");
        currentValues.put("cLTBestTime", cLTBestTime != null ? this.cLTBestTime : "tos_null");

        currentValues.put("cSeshGamesWon", cSeshGamesWon != null ? cSeshGamesWon : "tos_null");
        currentValues.put("cSeshGamesStarted", cSeshGamesStarted != null ? cSeshGamesStarted : "tos_null");

        currentValues.put("cIntDifficulty", cIntDifficulty != null ? cIntDifficulty : "tos_null");
        currentValues.put("cGameTime", cGameTime() != null ? cGameTime() : "tos_null");
        currentValues.put("cWinFlag", cWinFlag() != null ? cWinFlag() : "tos_null");

        currentValues.put("cLTGamesWon", cLTGamesWon != null ? cLTGamesWon : "tos_null");
        currentValues.put("cLTGamesStarted", cLTGamesStarted != null ? cLTGamesStarted : "tos_null");
        currentValues.put("cIntGameMode", cIntGameMode != null ? cIntGameMode : "tos_null");

        currentValues.put("cIntSettingGroupNumber", cIntSettingGroupNumber != null ? cIntSettingGroupNumber : "tos_null");

        return currentValues;
    }

    /**
     * Updates the start counters in memory and sends milestone events; the counters reach storage
     * only through a later saveState. It reads intWinFlag and intTime from preferences as they
     * stand, so those describe the game that just ended only if the caller has not yet reset them
     * for the new game.
     */
    public void newGameStarted() {

        // set last game stats
        if (cWinFlag() == 1) {
            // An absent flag reads as -1 from cWinFlag, so it is recorded here as a loss.
            cLastGameWon = 1;
        } else {
            cLastGameWon = 0;
        }

        // Becomes null when intTime has never been stored.
        cLastGameTime = cGameTime();

        // add to total games started
        cLTGamesStarted = cLTGamesStarted + 1;

        // add to current session games started
        cSeshGamesStarted = cSeshGamesStarted + 1;

        // Example: after migration latestStartVersion is "0.0", so this start sets the count to 0
        // and the version to "1.15". The next start then raises the count to 1.
        if ("1.15".equals(latestStartVersion)) {
            // add to games started in the current version
            cGamesStartedCurrentVersion = cGamesStartedCurrentVersion + 1;
        } else {
            // reset the number
            cGamesStartedCurrentVersion = 0;
            // set the version ID
            latestStartVersion = "1.15";
        }

        // Sent on every call, before any milestone or difficulty check.
        TOSAnalytics.getInstance().sendEvent("cGameStarted");
        // installTimestamp is unboxed, so it must be non-null. Integer division truncates: a gap
        // of 90,500,000 microseconds gives 90 seconds, which fails the 60 check but passes the 300
        // check and every larger window.
        Long timeSinceInstall = (Common.NOW_MICROS() - TOSAnalytics.getInstance().installTimestamp) / 1000000; // in seconds

        // Milestones test exact equality in an else-if chain, so at most one milestone fires per
        // call. Its window checks are nested and cumulative: at 90 seconds, the 5-minute,
        // 10-minute, 1-hour, 24-hour and 168-hour events all fire, but the 1-minute event does
        // not.
        if (cLTGamesStarted == 1) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted1");

            // The thresholds are seconds: 60, 300, 600, 3600, 86400 and 604800 are one minute,
            // five minutes, ten minutes, one hour, one day and one week.
            if (timeSinceInstall <= 60) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within1Minute");
            }

            if (timeSinceInstall <= 300) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within5Minute");
            }

            if (timeSinceInstall <= 600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within10Minute");
            }

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted1Within168Hour");
            }

        } else if (cLTGamesStarted == 5) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted5");

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted5Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted5Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted5Within168Hour");
            }

        } else if (cLTGamesStarted == 10) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted10");

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted10Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted10Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameStarted10Within168Hour");
            }

        } else if (cLTGamesStarted == 25) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted25");

        } else if (cLTGamesStarted == 50) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted50");

        } else if (cLTGamesStarted == 100) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted100");

        } else if (cLTGamesStarted == 500) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted500");

        } else if (cLTGamesStarted == 1000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted1000");

        } else if (cLTGamesStarted == 2000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted2000");

        } else if (cLTGamesStarted == 5000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted5000");

        } else if (cLTGamesStarted == 10000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted10000");

        } else if (cLTGamesStarted == 20000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted20000");

        } else if (cLTGamesStarted == 50000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameStarted50000");

        }

        // Runs on every start at that difficulty, with sendEventOnce left to handle repeats;
        // values outside 0 to 3 send nothing.
        if (cIntDifficulty == 0) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesStartedEasyFirst");
        } else if (cIntDifficulty == 1) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesStartedMediumFirst");
        } else if (cIntDifficulty == 2) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesStartedHardFirst");
        } else if (cIntDifficulty == 3) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesStartedExpertFirst");
        }

        // per difficulty counts
        if (cIntDifficulty == 0) {
            // add to total games easy
            cLTGamesStartedEasy = cLTGamesStartedEasy + 1;

            // add to current session games easy
            cSeshGamesStartedEasy = cSeshGamesStartedEasy + 1;

        } else if (cIntDifficulty == 1) {
            // add to total games medium
            cLTGamesStartedMedium = cLTGamesStartedMedium + 1;

            // add to current session games medium
            cSeshGamesStartedMedium = cSeshGamesStartedMedium + 1;
        } else if (cIntDifficulty == 2) {
            // add to total games hard
            cLTGamesStartedHard = cLTGamesStartedHard + 1;

            // add to current session games hard
            cSeshGamesStartedHard = cSeshGamesStartedHard + 1;
        } else if (cIntDifficulty == 3) {
            // add to total games expert
            cLTGamesStartedExpert = cLTGamesStartedExpert + 1;

            // add to current session games expert
            cSeshGamesStartedExpert = cSeshGamesStartedExpert + 1;
        }

        // apply all the changes
        editor.apply();
    }

    /**
     * Mirrors newGameStarted for wins. It raises the lifetime, session and streak counters,
     * updates best time and best streak, counts new win days in local time and in GMT, then sends
     * milestone events. The counters reach storage only through a later saveState.
     */
    public void gameWon() {

        // increment the game stats
        cLTGamesWon = cLTGamesWon + 1;
        // cSeshGamesWon and cWinStreak are unboxed here, so the constructor's zeros or loaded
        // values must be non-null.
        cSeshGamesWon = cSeshGamesWon + 1;
        // This method only ever raises the streak; no shown code lowers it.
        cWinStreak = cWinStreak + 1;

        // Same rule as for starts: a version other than "1.15" resets the count to 0 instead of
        // counting this win.
        if ("1.15".equals(latestWinVersion)) {
            // add to games won in the current version
            cGamesWonCurrentVersion = cGamesWonCurrentVersion + 1;
        } else {
            // reset the number
            cGamesWonCurrentVersion = 0;
            // set the version ID
            latestWinVersion = "1.15";
        }

        // cGameTime is unboxed into an int here, so the intTime preference must exist when a win
        // is recorded, or this line throws.
        int gameTime = cGameTime();
        // set the best time
        if (cLTBestTime == null || gameTime < cLTBestTime) {
            // A lower time is better. Example: best 300 and this game 240 gives a new best of 240.
            // A null best means this is the first win, so its time is stored.
            cLTBestTime = gameTime;
        }

        // set the best win streak
        if (cWinStreak > cLTBestWinStreak) {
            // Example: streak 5 against a best of 4 makes the best 5, and a tie leaves it as it
            // is.
            cLTBestWinStreak = cWinStreak;
        }

        // set the firebase user property
        FirebaseAnalytics.getInstance(TOSApplication.getAppContext()).setUserProperty("HAS_WON_GAME", "1");

        // increment any metrics that use a timeframe
        Long winDate = Common.NOW_MICROS();
        // A null timestamp means no earlier win, so both day counters and both daily events count
        // this day without comparing dates.
        if (latestWinTimestamp == null) {
            cDaysActiveWins += 1;
            cDaysActiveWinsUTC += 1;

            TOSAnalytics.getInstance().sendEvent("cDailyWin");
            TOSAnalytics.getInstance().sendEvent("cDailyWinUTC");
        } else {
            // winDate is in microseconds and Date takes milliseconds, hence the division by 1000.
            Date now = new Date(winDate / 1000);
            Date latestWin = new Date(latestWinTimestamp / 1000);
            // A day is compared as a formatted yyyy-MM-dd string, so any two wins within the same
            // calendar day in the formatter's zone match, whatever their hour.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            // Local zone. Example: a win at 23:30 on day 1 and another at 00:10 on day 2 give
            // different strings, so cDaysActiveWins goes up.
            formatter.setTimeZone(TimeZone.getDefault());
            String latestWinDateString = formatter.format(latestWin);
            String currentDateString = formatter.format(now);
            // Only the first win of a new local day raises the counter; later wins that day see
            // equal strings.
            if (!latestWinDateString.equals(currentDateString)) {
                cDaysActiveWins += 1;
                TOSAnalytics.getInstance().sendEvent("cDailyWin");
            }
            
            // Same formatter, switched to GMT. Example in a UTC+2 zone: a win at 23:30 local on
            // day 1 is 21:30 GMT, and one at 00:10 local on day 2 is 22:10 GMT on day 1, so only
            // the local counter moves.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currentDateStringUTC = formatter.format(now);

            // Setting the zone again leaves the formatter in GMT, so both UTC strings are
            // formatted with the same zone.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String latestWinDateStringUTC = formatter.format(latestWin);

            if (!latestWinDateStringUTC.equals(currentDateStringUTC)) {
                cDaysActiveWinsUTC += 1;
                TOSAnalytics.getInstance().sendEvent("cDailyWinUTC");
            }
        }

        // set the win date
        latestWinTimestamp = winDate;

        // Sent on every win, after the day counters and the new win timestamp are set.
        TOSAnalytics.getInstance().sendEvent("cGameWon");

        // Uses the same winDate as the stored timestamp, so the install gap and the day checks
        // share one clock reading. Seconds are truncated as in newGameStarted.
        Long timeSinceInstall = (winDate - TOSAnalytics.getInstance().installTimestamp) / 1000000; // in seconds

        // Exact-equality milestones in an else-if chain, as with starts. Wins at 25 and at 1000 or
        // more have no time-window events; 50 has only the 24-hour and 168-hour windows, and 100
        // and 500 have only the 168-hour window.
        if (cLTGamesWon == 1) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon1");

            if (timeSinceInstall <= 60) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within1Minute");
            }

            if (timeSinceInstall <= 300) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within5Minute");
            }

            if (timeSinceInstall <= 600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within10Minute");
            }

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon1Within168Hour");
            }


        } else if (cLTGamesWon == 3) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon3");

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon3Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon3Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon3Within168Hour");
            }

        } else if (cLTGamesWon == 5) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon5");

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon5Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon5Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon5Within168Hour");
            }

        } else if (cLTGamesWon == 10) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon10");

            if (timeSinceInstall <= 3600) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon10Within1Hour");
            }

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon10Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon10Within168Hour");
            }

        } else if (cLTGamesWon == 25) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon25");

        } else if (cLTGamesWon == 50) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon50");

            if (timeSinceInstall <= 86400) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon50Within24Hour");
            }

            if (timeSinceInstall <= 604800) {
                TOSAnalytics.getInstance().sendEventOnce("cGameWon50Within168Hour");
            }

        } else if (cLTGamesWon == 100) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon100");

            if( timeSinceInstall <= 604800){
            TOSAnalytics.getInstance().sendEventOnce("cGameWon100Within168Hour");
            }

        } else if (cLTGamesWon == 500) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon500");

            if( timeSinceInstall <= 604800){
            TOSAnalytics.getInstance().sendEventOnce("cGameWon500Within168Hour");
            }

        } else if (cLTGamesWon == 1000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon1000");

        } else if (cLTGamesWon == 2000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon2000");

        } else if (cLTGamesWon == 5000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon5000");

        } else if (cLTGamesWon == 10000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon10000");

        } else if (cLTGamesWon == 20000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon20000");

        } else if (cLTGamesWon == 50000) {
            TOSAnalytics.getInstance().sendEventOnce("cGameWon50000");

        }

        // Sent on each win at that difficulty, with sendEventOnce left to handle repeats; values
        // outside 0 to 3 send nothing.
        if (cIntDifficulty == 0) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesWonEasyFirst");
        } else if (cIntDifficulty == 1) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesWonMediumFirst");
        } else if (cIntDifficulty == 2) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesWonHardFirst");
        } else if (cIntDifficulty == 3) {
            TOSAnalytics.getInstance().sendEventOnce("cGamesWonExpertFirst");
        }

        // per difficulty counts
        if (cIntDifficulty == 0) {
            // add to total games easy
            cLTGamesWonEasy = cLTGamesWonEasy + 1;

            // add to current session games easy
            cSeshGamesWonEasy = cSeshGamesWonEasy + 1;

        } else if (cIntDifficulty == 1) {
            // add to total games medium
            cLTGamesWonMedium = cLTGamesWonMedium + 1;

            // add to current session games medium
            cSeshGamesWonMedium = cSeshGamesWonMedium + 1;

        } else if (cIntDifficulty == 2) {
            // add to total games hard
            cLTGamesWonHard = cLTGamesWonHard + 1;

            // add to current session games hard
            cSeshGamesWonHard = cSeshGamesWonHard + 1;

        } else if (cIntDifficulty == 3) {
            // add to total games expert
            cLTGamesWonExpert = cLTGamesWonExpert + 1;

            // add to current session games expert
            cSeshGamesWonExpert = cSeshGamesWonExpert + 1;
        }
        // apply all the changes
        editor.apply();
    }

    /**
     * Returns the stored intTime, or null when the key is absent. The fallback argument is not
     * reached because the key's presence was checked first.
     */
    public Integer cGameTime() {
        if (prefs.contains("intTime")) {
            return prefs.getInt("intTime", -34500);
        }
        return null;
    }

    /**
     * Unlike cGameTime, it returns -1 rather than null when the flag is absent, so callers can
     * unbox its result without a null check.
     */
    public Integer cWinFlag() {
        if (prefs.contains("intWinFlag")) {
            return prefs.getInt("intWinFlag", -34500);
        }
        return -1;
    }

    // CUSTOM TOS METHODS

    public void createDbIfNotExist() {
        // Creates the history table if needed and, on the very first session, times the step with
        // a performance trace. It opens the database through the activity context, so an activity
        // must exist when this is called.
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques Database: createDbIfNotExist");
        Trace trace = null;
        // cLTSeshCount is unboxed here, so TOSAnalytics must already hold a non-null session
        // count.
        if (TOSAnalytics.getInstance().cLTSeshCount == 0) {
            trace = FirebasePerformance.getInstance().newTrace("createDBTrace");
            trace.start();
        }
        // IF NOT EXISTS makes repeat calls harmless; existing rows are kept.
        SQLiteDatabase myDB = TOSApplication.getActivityContext().openOrCreateDatabase(TOSApplication.getActivityContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS game_history (start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,int_win_flag INTEGER NOT NULL,int_difficulty INTEGER NOT NULL,int_time INTEGER NOT NULL);");
        myDB.close();
        // Rechecks the count and the trace, so the trace stops only if it was started above.
        if (TOSAnalytics.getInstance().cLTSeshCount == 0 && trace != null) {
            trace.stop();
        }
    }

    /**
     * Appends one row for the game that just ended, built from preferences and the current
     * counters. The end time is taken now in microseconds, and the start time comes from the
     * startTime preference, or -1 when it is absent.
     */
    public void saveGameToDatabase() {
        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSUniques Database: Saving Game to history.");
        Long startTime = prefs.getLong("startTime", -1);
        Long endTime = Common.NOW_MICROS();
        ContentValues cv = new ContentValues();
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        // An absent win flag is stored as -1, and such rows count in COUNT and SUM(int_time) but
        // not in any int_win_flag = 1 query.
        cv.put("int_win_flag", cWinFlag());
        cv.put("int_difficulty", cIntDifficulty);
        // A missing intTime gives null here, which the NOT NULL column rejects. insert reports
        // that by returning -1 rather than throwing, so the method still finishes and stops the
        // trace.
        cv.put("int_time", cGameTime());
        Trace trace = FirebasePerformance.getInstance().newTrace("updateDBTrace");
        trace.start();
        // Records the lifetime start count on the trace. cLTGamesStarted is unboxed here, so it
        // must be non-null.
        trace.putMetric("cLTGamesStarted", cLTGamesStarted);
        SQLiteDatabase myDB = TOSApplication.getActivityContext().openOrCreateDatabase(TOSApplication.getActivityContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        // Opened through the activity context, like createDbIfNotExist, so the table must already
        // exist from that call.
        myDB.insert("game_history", null, cv);
        myDB.close();
        trace.stop();
    }

    /**
     * Best winning time at one difficulty over all rows.
     */
    public int dbGetBestTimeAllTime(int difficulty) {
        String additionalClauses = " AND int_difficulty = " + difficulty;
        return queryDBForBestTimeStats(additionalClauses);
    }

    /**
     * 604800000000 is 7 × 86400 seconds × 1,000,000 microseconds. The filter is on start_time, so
     * this only measures one week if the startTime preference holds microseconds, as end_time
     * does.
     */
    public int dbGetBestScoreSevenDays(int difficulty) {
        // one week in microseconds
        String additionalClauses = " AND start_time >= " + Long.toString(Common.NOW_MICROS() - 604800000000L) + " AND int_difficulty = " + difficulty;
        return queryDBForBestTimeStats(additionalClauses);
    }

    /**
     * Today means from local midnight on this device.
     */
    public int dbGetBestTimeToday(int difficulty) {
        Calendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // getTimeInMillis gives milliseconds, and multiplying by 1000 puts it in the microseconds
        // start_time is compared in.
        String additionalClauses = " AND start_time >= " + Long.toString(c.getTimeInMillis() * 1000) + " AND int_difficulty = " + difficulty;
        return queryDBForBestTimeStats(additionalClauses);
    }

    /**
     * Runs MIN(int_time) over winning rows plus the caller's clauses, which are appended as SQL
     * text and must begin with " AND". Example clause: " AND int_difficulty = 2".
     */
    private int queryDBForBestTimeStats(String additionalClauses) {
        int bestTime = 0;
        SQLiteDatabase myDB = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        // MIN over no matching rows still returns one row holding NULL, so moveToFirst succeeds
        // and the result is what getInt gives for that NULL.
        Cursor c = myDB.rawQuery("SELECT MIN(int_time) FROM game_history WHERE int_win_flag = 1" + additionalClauses + ";", null);
        // bestTime stays 0 only if the cursor has no row at all.
        if (c.moveToFirst()) {
            bestTime = c.getInt(0);
        }
        c.close();
        myDB.close();
        return bestTime;
    }

    /**
     * Same query as queryDBForBestTimeStats with only a difficulty filter, except that -1 drops
     * the filter.
     */
    public int dbGetBestTimeForDifficulty(int intGameDifficulty) {
        int bestTime = 0;
        SQLiteDatabase myDB = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        Cursor c;
        // -1 selects every difficulty. Both branches count wins only.
        if (intGameDifficulty == -1) {
            c = myDB.rawQuery("SELECT MIN(int_time) FROM game_history WHERE int_win_flag = 1;", null);
        } else {
            c = myDB.rawQuery("SELECT MIN(int_time) FROM game_history WHERE int_win_flag = 1 AND int_difficulty = " + intGameDifficulty + ";", null);
        }
        if (c.moveToFirst()) {
            bestTime = c.getInt(0);
        }
        c.close();
        myDB.close();
        return bestTime;
    }

    /**
     * Adds time from every saved game, lost ones included, unlike the best-time queries; -1 means
     * every difficulty.
     */
    public int dbGetTotalTimeForDifficulty(int intGameDifficulty) {
        int totalTime = 0;
        SQLiteDatabase myDB = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        Cursor c;
        if (intGameDifficulty == -1) {
            // SUM over an empty table also returns one row holding NULL.
            c = myDB.rawQuery("SELECT SUM(int_time) FROM game_history;", null);
        } else {
            c = myDB.rawQuery("SELECT SUM(int_time) FROM game_history WHERE int_difficulty = " + intGameDifficulty + ";", null);
        }
        if (c.moveToFirst()) {
            totalTime = c.getInt(0);
        }
        c.close();
        myDB.close();
        return totalTime;
    }

    /**
     * Summing the flag over rows where it equals 1 gives the number of wins. Example: three
     * winning rows give 3.
     */
    public int dbGetWinsForDifficulty(int intGameDifficulty) {
        int wins = 0;
        SQLiteDatabase myDB = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        Cursor c;
        if (intGameDifficulty == -1) {
            // The -1 branch counts wins over every difficulty.
            c = myDB.rawQuery("SELECT SUM(int_win_flag) FROM game_history WHERE int_win_flag = 1;", null);
        } else {
            c = myDB.rawQuery("SELECT SUM(int_win_flag) FROM game_history WHERE int_win_flag = 1 AND int_difficulty = " + intGameDifficulty + ";", null);
        }
        if (c.moveToFirst()) {
            wins = c.getInt(0);
        }
        c.close();
        myDB.close();
        return wins;
    }

    /**
     * Counts rows whatever their flag, including rows stored with -1 when the flag preference was
     * absent.
     */
    public int dbGetNumGamesPlayedForDifficulty(int intGameDifficulty) {
        int numGamesPlayed = 0;
        SQLiteDatabase myDB = TOSApplication.getAppContext().openOrCreateDatabase(TOSApplication.getAppContext().getString(R.string.kDatabaseName), Context.MODE_PRIVATE, null);
        Cursor c;
        if (intGameDifficulty == -1) {
            // The -1 branch counts every saved game.
            c = myDB.rawQuery("SELECT COUNT(*) FROM game_history;", null);
        } else {
            c = myDB.rawQuery("SELECT COUNT(*) FROM game_history WHERE int_difficulty = " + intGameDifficulty + ";", null);
        }
        if (c.moveToFirst()) {
            numGamesPlayed = c.getInt(0);
        }
        c.close();
        myDB.close();
        return numGamesPlayed;
    }

    // some common helper functions
    public void mopubInitAndStartupFinished() {
        // Fetches a banner at once and then starts the 30-second timer, so the first refresh comes
        // 30 seconds after startup instead of waiting a full cycle before the first banner.
        TOSAdHelper.getInstance().fetchBanner(TOSApplication.getAppContext().getString(R.string.kSudokuMoPubBanner));
        resetBannerTimer();
    }

    /**
     * Needs the application context only, so it can run before any activity exists.
     */
    public void initOptionalAdNetworks() {
        // Local variable for repeated use context
        Context context = TOSApplication.getAppContext();

        // With USE_APS true this block always runs. Logging follows the debug-log flag, and
        // testing is switched off.
        if (TOSUniques.USE_APS) {
            AdRegistration.getInstance(context.getString(R.string.aps_app_id), context);
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
            AdRegistration.enableLogging(Common.SHOW_DEBUG_LOGS());
            AdRegistration.enableTesting(false);
        }
    }

    /**
     * Each call leaves exactly one pending runnable, posted for 30000 ms from now.
     */
    public void resetBannerTimer() {
        // Stopping first matters: without it, the old handler would keep its own pending runnable
        // and two refresh chains would each fetch every 30 seconds.
        stopAndKillBannerTimer();
        // A fresh handler on each reset, bound to the calling thread's Looper.
        bannerTimerHandler = new Handler();
        bannerTimerHandler.postDelayed(bannerTimerRunnable, 30000);
    }

    /**
     * Safe to call when no timer exists, since a null handler is skipped.
     */
    public void stopAndKillBannerTimer() {
        if (bannerTimerHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the self-posting banner runnable.
            bannerTimerHandler.removeCallbacksAndMessages(null);
            bannerTimerHandler = null;
        }
    }
    
    // Keywords describing the user's state, comma separated
    public String getUniqueKeywords() {
        // Builds comma-separated name:value pairs, with a comma after the last pair as well.
        // Counts appear as raw numbers and thresholds as YES or NO. cDaysActiveWins,
        // cLTGamesStarted, cLTGamesWon and both current-version counts are unboxed, so they must
        // be non-null.
        StringBuilder keywordsBuilder = new StringBuilder();

        // Microseconds divided by 1E06 gives seconds as a double. Example: a full impression 400
        // seconds ago gives 400.0, which makes the 30s and 5m keywords YES and the 10m keyword and
        // every longer one NO.
        double secondsSinceLastFull = (Common.NOW_MICROS() - lastFullImpTimestamp) / 1E06;

        // Every comparison is strictly greater than. Exactly 30.0 seconds reads NO, and any longer
        // gap reads YES.
        keywordsBuilder.append("timeSinceLastFullGreaterThan30s:" + (secondsSinceLastFull > 30.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan5m:" + (secondsSinceLastFull > 300.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan10m:" + (secondsSinceLastFull > 600.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan30m:" + (secondsSinceLastFull > 1800.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan1h:" + (secondsSinceLastFull > 3600.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan24h:" + (secondsSinceLastFull > 86400.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan48h:" + (secondsSinceLastFull > 172800.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan72h:" + (secondsSinceLastFull > 259200.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("timeSinceLastFullGreaterThan1w:" + (secondsSinceLastFull > 604800.0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        // Example: cDaysActiveWins 3 makes GreaterThan0 and GreaterThan1 YES, and GreaterThan3 and
        // every larger threshold NO.
        keywordsBuilder.append("cDaysActiveWins:" + cDaysActiveWins);
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan0:"	 + (cDaysActiveWins > 0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan1:"	 + (cDaysActiveWins > 1 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan3:"	 + (cDaysActiveWins > 3 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan7:"	 + (cDaysActiveWins > 7 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan30:"	 + (cDaysActiveWins > 30 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan90:"	 + (cDaysActiveWins > 90 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cDaysActiveWinsGreaterThan365:"	 + (cDaysActiveWins > 365 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStarted:" + cLTGamesStarted);
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan0:"	 + (cLTGamesStarted > 0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan1:"	 + (cLTGamesStarted > 1 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan3:"	 + (cLTGamesStarted > 3 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan5:"	 + (cLTGamesStarted > 5 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan10:"	 + (cLTGamesStarted > 10 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan50:"	 + (cLTGamesStarted > 50 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesStartedGreaterThan100:"	 + (cLTGamesStarted > 100 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWon:" + cLTGamesWon);
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan0:"	 + (cLTGamesWon > 0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan1:"	 + (cLTGamesWon > 1 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan3:"	 + (cLTGamesWon > 3 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan5:"	 + (cLTGamesWon > 5 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan10:"	 + (cLTGamesWon > 10 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan50:"	 + (cLTGamesWon > 50 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cLTGamesWonGreaterThan100:"	 + (cLTGamesWon > 100 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersion:" + cGamesStartedCurrentVersion);
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan0:"	 + (cGamesStartedCurrentVersion > 0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan1:"	 + (cGamesStartedCurrentVersion > 1 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan3:"	 + (cGamesStartedCurrentVersion > 3 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan5:"	 + (cGamesStartedCurrentVersion > 5 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan10:"	 + (cGamesStartedCurrentVersion > 10 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan50:"	 + (cGamesStartedCurrentVersion > 50 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesStartedCurrentVersionGreaterThan100:"	 + (cGamesStartedCurrentVersion > 100 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersion:" + cGamesWonCurrentVersion);
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan0:"	 + (cGamesWonCurrentVersion > 0 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan1:"	 + (cGamesWonCurrentVersion > 1 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan3:"	 + (cGamesWonCurrentVersion > 3 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan5:"	 + (cGamesWonCurrentVersion > 5 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan10:"	 + (cGamesWonCurrentVersion > 10 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan50:"	 + (cGamesWonCurrentVersion > 50 ? "YES" : "NO"));
        keywordsBuilder.append(",");
        keywordsBuilder.append("cGamesWonCurrentVersionGreaterThan100:"	 + (cGamesWonCurrentVersion > 100 ? "YES" : "NO"));
        // The trailing separator stays in the returned string, so consumers that split on commas
        // get one empty last piece.
        keywordsBuilder.append(",");

        // A new string on every call. No keyword is cached, so each call reflects the counters as
        // they are at that moment.
        return keywordsBuilder.toString();
    }

    /**
     * Returns true for any argument, including null, so this check never blocks an on-resume
     * interstitial.
     */
    public boolean showThisOnResumeInterstitial(MoPubInterstitial mMoPubInterstitial) {
        return true;
    }
}
