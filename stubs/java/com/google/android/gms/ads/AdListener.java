// Stand-in for play-services-ads' AdListener (the served versions lack LoadAdError): the
// callbacks an AdView reports to; every one does nothing unless overridden.
package com.google.android.gms.ads;

/**
 * Fewer callbacks here than in play-services-ads, which adds onAdClosed and onAdClicked.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
