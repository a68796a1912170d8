/*
 * Application subclass that keeps the application context for static access and forwards
 * process-wide start and stop events to TOSLifecycle. getSharedPrefs opens the "storedData" file,
 * where TOSAnalytics keeps its state; it needs the context, so it works only after onCreate has
 * run.
 */
package com.elvenor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

public class TOSApplication extends MultiDexApplication implements LifecycleObserver {
    private static Activity mActivityContext;
    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because TOSLifecycle and any preference read below go through
        // getAppContext.
        mAppContext = getApplicationContext();

        if (Common.SHOW_DEBUG_LOGS()) Log.d("DEVELOPER", "TOSApplication: onCreate");
        // Lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Init
        TOSLifecycle.getInstance().mainApplicationOnCreate();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        TOSLifecycle.getInstance().lifecycleOnStart();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        TOSLifecycle.getInstance().lifecycleOnStop();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static Activity getActivityContext() {
        return mActivityContext;
    }

    /**
     * Holds the activity in a static field; callers set it themselves, and it is null until they
     * do.
     */
    public static void setActivityContext(Activity context) {
        mActivityContext = context;
    }

    public static SharedPreferences getSharedPrefs() {
        return getAppContext().getSharedPreferences("storedData", Context.MODE_PRIVATE);
    }
}
