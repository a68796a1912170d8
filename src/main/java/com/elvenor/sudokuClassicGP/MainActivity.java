/*
 * On create, the launcher registers itself with TOSApplication, has TOSUniques create the game
 * database if it is absent, reads the saved daily-challenge history and shows a calendar for the
 * current date. Start is passed on to TOSUniques, and stop is recorded as a microsecond timestamp
 * on TOSAnalytics.
 */
package com.elvenor.sudokuClassicGP;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.elvenor.helpers.Common;
import com.elvenor.helpers.TOSAnalytics;
import com.elvenor.helpers.TOSApplication;
import com.elvenor.helpers.TOSUniques;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The launcher: it opens the game history database and shows the daily-challenge calendar for
 * today.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TOSApplication.setActivityContext(this);
        TOSUniques.getInstance().createDbIfNotExist();
        // Keys "yyyy-MM-dd", values {"difficulty", "isWon", "bestTime"}
        JSONObject histData = new JSONObject();
        try {
            // Bad JSON is only logged, and the calendar then gets the empty object made above.
            histData = new JSONObject(TOSApplication.getSharedPrefs().getString("dailyChallengeHistData", "{}"));
        } catch (JSONException e) {
            Log.e("DEVELOPER", "MainActivity Error reading Daily Challenge Historical Data");
        }
        // Six rows of seven square days across the screen's width
        int width = getResources().getDisplayMetrics().widthPixels;
        // The height is six sevenths of the width in integer pixels, so a 1080 px wide screen
        // gives 6480 / 7 = 925.
        setContentView(new TOSCalendar(this, new Date(), histData), new ViewGroup.LayoutParams(width, width * 6 / 7));
    }

    @Override
    protected void onStart() {
        super.onStart();
        TOSUniques.getInstance().handleMainActivityOnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TOSAnalytics.getInstance().latestMainActivityOnStopTimestamp = Common.NOW_MICROS();
    }
}
