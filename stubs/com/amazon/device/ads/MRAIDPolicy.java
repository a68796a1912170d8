// Stand-in for the Amazon Publisher Services ad SDK's MRAID policy: not the real SDK.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    MOPUB
}
