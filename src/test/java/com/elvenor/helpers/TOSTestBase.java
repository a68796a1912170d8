package com.elvenor.helpers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.amazon.device.ads.AdRegistration;
import com.appsflyer.AppsFlyerLib;
import com.elvenor.sudokuClassicGP.MainActivity;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric has already created TOSApplication from the manifest when a test starts. The
 * helpers' singletons, the stand-ins and the process lifecycle are static and outlive a test, so
 * each test ends by dropping them, as a process that ends would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TOSTestBase {
    protected ActivityController<MainActivity> activityController;

    /**
     * The host's part of a launch: the startup provider the manifest declares, then the launcher.
     */
    protected MainActivity launch() throws Exception {
        setStatic(AppInitializer.class, "sInstance", null);
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return activityController.get();
    }

    /**
     * The process goes to the background once the last activity has been stopped for 700 ms.
     */
    protected void stopActivity() {
        activityController.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /**
     * Drops the helpers' in-memory state; what they saved stays in the preferences.
     */
    protected static void newProcess() throws Exception {
        for (Class<?> helper : new Class<?>[]{TOSAnalytics.class, TOSUniques.class, TOSAdalytics.class, TOSLegal.class, TOSLifecycle.class, TOSAdHelper.class}) {
            setStatic(helper, "sSoleInstance", null);
        }
    }

    protected static SharedPreferences prefs() {
        return TOSApplication.getSharedPrefs();
    }

    @After
    public void endProcess() throws Exception {
        if (activityController != null && !activityController.get().isDestroyed()) stopActivity();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) RuntimeEnvironment.getApplication());
        newProcess();
        for (Class<?> stub : new Class<?>[]{FirebaseApp.class, FirebaseAnalytics.class, FirebaseCrashlytics.class, FirebasePerformance.class,
                AppsFlyerLib.class, FacebookSdk.class, AdSettings.class, AdRegistration.class, MoPub.class, MoPubView.class, MetaData.class}) {
            for (Field field : stub.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) ((Collection<?>) value).clear();
                else if (value instanceof Map) ((Map<?, ?>) value).clear();
                else if (!Modifier.isFinal(field.getModifiers())) field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
