// Stand-in for the Firebase analytics service's app registry: not the real SDK. It keeps the apps
// that were initialised so that getApps answers from them.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public static FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty()) apps.add(new FirebaseApp());
        return apps.get(0);
    }

    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }
}
