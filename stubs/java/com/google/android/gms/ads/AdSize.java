// Stand-in for play-services-ads' AdSize (the served versions lack LoadAdError, so the whole ads
// SDK is replaced): only the smart banner size the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
