// Stand-in for the MoPub ad SDK: not the real SDK, and no ads are served. Starting it keeps the
// configuration, marks it initialised and tells the listener on the main thread, as the SDK does.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    public static SdkConfiguration configuration;
    private static boolean sdkInitialized;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        configuration = sdkConfiguration;
        new Handler(Looper.getMainLooper()).post(() -> {
            sdkInitialized = true;
            if (listener != null) listener.onInitializationFinished();
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }
}
