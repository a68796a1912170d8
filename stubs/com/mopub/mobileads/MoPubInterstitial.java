// Stand-in for the MoPub ad SDK's full-screen ad: not the real SDK. The code only names the type.
package com.mopub.mobileads;

public class MoPubInterstitial {
}
