// Stand-in for the MoPub ad SDK's banner view: not the real SDK, and no ad is shown. Each load
// request is kept as its ad unit id and keywords, so that a run can read them.
package com.mopub.mobileads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MoPubView {
    public static final List<String[]> loadRequests = new ArrayList<>();

    private String adUnitId;
    private String keywords;

    public MoPubView(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void loadAd() {
        loadRequests.add(new String[]{adUnitId, keywords});
    }
}
