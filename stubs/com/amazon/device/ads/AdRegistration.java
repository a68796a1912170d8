// Stand-in for the Amazon Publisher Services ad SDK's registration: not the real SDK. It keeps the
// app key, MRAID policy and logging and testing switches it was handed, so that a run can read
// them.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    public static String appKey;
    public static MRAIDPolicy mraidPolicy;
    public static boolean loggingEnabled;
    public static boolean testingEnabled;

    public static synchronized AdRegistration getInstance(String key, Context context) {
        appKey = key;
        if (instance == null) instance = new AdRegistration();
        return instance;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static void enableTesting(boolean enable) {
        testingEnabled = enable;
    }
}
