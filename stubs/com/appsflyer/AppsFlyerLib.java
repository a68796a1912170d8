// Stand-in for the AppsFlyer attribution service: not the real SDK. It keeps the events, customer
// user id and sharing filter it was handed, so that a run can read them.
package com.appsflyer;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;

    public final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    public String customerUserId;
    public boolean sharingFilterForAllPartners;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Pair<>(eventName, new HashMap<>(eventValues)));
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilterForAllPartners = true;
    }
}
