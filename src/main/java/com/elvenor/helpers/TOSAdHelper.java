/*
 * Keeps one banner view for the process and, on each fetch, sets it to the given ad unit, tags it
 * with the keywords TOSUniques builds, and asks it to load an ad.
 */
package com.elvenor.helpers;

import com.mopub.mobileads.MoPubView;

/**
 * Requests banner ads, targeted with the user's unique keywords.
 */
public class TOSAdHelper {
    private static volatile TOSAdHelper sSoleInstance;
    private MoPubView bannerView;

    public static TOSAdHelper getInstance() {
        if (sSoleInstance == null) {
            synchronized (TOSAdHelper.class) {
                if (sSoleInstance == null) sSoleInstance = new TOSAdHelper();
            }
        }
        return sSoleInstance;
    }

    public void fetchBanner(String adUnitId) {
        // The view is made on the first fetch, from the application context, and reused by later
        // ones.
        if (bannerView == null) bannerView = new MoPubView(TOSApplication.getAppContext());
        bannerView.setAdUnitId(adUnitId);
        bannerView.setKeywords(TOSUniques.getInstance().getUniqueKeywords());
        bannerView.loadAd();
    }
}
