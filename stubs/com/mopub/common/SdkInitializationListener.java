// Stand-in for the MoPub ad SDK's start listener: not the real SDK.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
