// Stand-in for play-services-ads' InitializationStatus (the whole ads SDK is replaced): the app
// ignores it, so it carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * No getAdapterStatusMap here, unlike play-services-ads.
 */
public interface InitializationStatus {
}
