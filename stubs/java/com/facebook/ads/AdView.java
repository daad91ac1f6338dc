// Stand-in for Audience Network's AdView (the served SDK lacks buildLoadAdConfig): an empty view;
// loadAd loads nothing and reports a "no fill" error to the listener on the main thread, so the
// app hides its banner.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private static final int ERROR_CODE_NO_FILL = 1001;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdSize adSize;
    private AdViewLoadConfig loadConfig;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder(this);
    }

    /** Loads with the configuration built last from buildLoadAdConfig(). */
    public void loadAd() {
        // Unlike Audience Network, nothing is requested here. If the last built config has a
        // listener, this only posts onError with the no-fill code to the main thread. With no
        // config or no listener, it does nothing.
        final AdListener listener = loadConfig == null ? null : loadConfig.adListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onError(AdView.this,
                    new AdError(ERROR_CODE_NO_FILL, "No ad service in this build")));
        }
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        loadConfig = null;
    }

    public static final class AdViewLoadConfigBuilder {
        private final AdView adView;
        private AdListener adListener;
        private String bid;

        AdViewLoadConfigBuilder(AdView adView) {
            this.adView = adView;
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public AdViewLoadConfig build() {
            AdViewLoadConfig config = new AdViewLoadConfig(adListener, bid);
            adView.loadConfig = config;
            return config;
        }
    }

    public static final class AdViewLoadConfig {
        final AdListener adListener;
        final String bid;

        AdViewLoadConfig(AdListener adListener, String bid) {
            this.adListener = adListener;
            this.bid = bid;
        }
    }
}
