// Stand-in for play-services-ads' OnInitializationCompleteListener (the whole ads SDK is
// replaced): told when MobileAds.initialize has finished.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
