/*
 * Shows a banner ad in a caller-supplied FrameLayout, taking the network choice and unit ids from
 * Firebase Remote Config and skipping ads once SettingPrefs records the ad purchase. init must run
 * before showBanner, because the remote config and settings that showBanner reads are assigned
 * there. showBanner picks the Facebook or AdMob path, and a Facebook load error can fall through
 * to AdMob in the same container. Load callbacks, not showBanner, settle the container's final
 * visibility.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.prefs.SettingPrefs;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obsalio.chatenglish.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single shared instance, created on the first getInstance call and holding the context passed to
 * init.
 */
public class AdsManager {
    @SuppressLint("StaticFieldLeak")
    private static AdsManager instance;
    private Context context;
    private FirebaseRemoteConfig remoteConfig;
    private SettingPrefs settings;
    private AdView fbAdView;
    private com.google.android.gms.ads.AdView adMobView = null;

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    private void showAdMobBanner(final FrameLayout containerLayout) {
        String adUnitID = remoteConfig.getString("admob_banner");

        // A blank remote id ends the AdMob path before any view is made, leaving the container's
        // visibility as it was.
        if (StringUtils.isBlank(adUnitID)) {
            AppLog.logVerbose("BannerAdsUtils", "ID Admob empty");
            return;
        }

        try {
            // Test devices come from a string array resource plus one fixed id; they are set
            // globally before the request so those devices receive test ads.
            List<String> testDeviceIds = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.admob_test_devices)));
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            // The AdMob view is created and added once, and again after destroy(), so a new
            // screen's container gets its own view.
            if (adMobView == null) {
                adMobView = new com.google.android.gms.ads.AdView(context);
                FrameLayout.LayoutParams layoutParamsAd = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                containerLayout.addView(adMobView, layoutParamsAd);
            }
            AppLog.logVerbose("BannerAdsUtils", "Set Ads Id Banner:" + adUnitID);
            try {
                // A reused view already carries an id, so only a fresh view gets one; a changed
                // remote id does not reach a view made earlier.
                if (StringUtils.isBlank(adMobView.getAdUnitId())) {
                    adMobView.setAdUnitId(adUnitID);
                }
                adMobView.setAdSize(AdSize.SMART_BANNER);
                adMobView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("My Ads", "Ads Failed to Load");
                        containerLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        AppLog.logVerbose("BannerAdsUtils", "Admob Banner loaded");
                        // The purchase flag is checked again at load time, since it can change
                        // after showBanner ran.
                        if (!settings.isPurchasedAds())
                            containerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adMobView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFacebookBanner(FrameLayout container) {
        String fbAdBannerId = remoteConfig.getString("fb_banner");

        if (StringUtils.isBlank(fbAdBannerId)) {
            AppLog.logVerbose("BannerAdsUtils", "ID FB empty");
            return;
        }

        try {
            String[] testDevice = context.getResources().getStringArray(R.array.fb_test_devices);
            for (String device : testDevice) {
                AdSettings.addTestDevice(device);
            }

            // A new Facebook view is created and added on every call rather than reused.
            fbAdView = new AdView(context, fbAdBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            FrameLayout.LayoutParams layoutParamsAd = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            container.addView(fbAdView, layoutParamsAd);

            com.facebook.ads.AdListener fbListener = new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    AppLog.logVerbose("BannerAdsUtils", "Facebook Banner loaded");
                    if (!settings.isPurchasedAds())
                        container.setVisibility(View.VISIBLE);
                    else
                        container.setVisibility(View.GONE);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    AppLog.logVerbose("BannerAdsUtils", "Facebook Banner Failed to Load, error Code=" + adError.getErrorCode());
                    container.setVisibility(View.GONE);

                    // Unless ads were purchased, any error code other than 1000 falls back to
                    // AdMob in this same container, which stays hidden until the AdMob listener
                    // reports a load.
                    if (!settings.isPurchasedAds() && adError.getErrorCode() != 1000) {
                        showAdMobBanner(container);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            fbAdView.buildLoadAdConfig().withBid(fbAdBannerId)
                    .withAdListener(fbListener).build();
            fbAdView.loadAd();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before showBanner, which dereferences remoteConfig and settings.
     */
    public void init(Context context) {
        this.context = context;
        settings = SettingPrefs.getInstance(context);
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Releases the banner views; clearing adMobView makes the next AdMob banner build a new view.
     */
    public void destroy()
    {
        if (fbAdView != null)
            fbAdView.destroy();
        if (adMobView != null) {
            adMobView.destroy();
            adMobView = null;
        }
    }

    public void showBanner(FrameLayout container) {
        // Banners load only when remote "banner_enable" is true and no purchase is recorded;
        // otherwise the container is hidden and no network is contacted.
        boolean showBanner = remoteConfig.getBoolean("banner_enable") && !settings.isPurchasedAds();
        if (showBanner) {
            AppLog.logVerbose("BannerAdsUtils", "should show");
            // Shown before loading, so it is a failed load or a purchase seen in a callback that
            // hides it again.
            container.setVisibility(View.VISIBLE);

            // Only "fb", in any letter case, picks Facebook; every other value picks AdMob.
            if (remoteConfig.getString("ads_cat").equalsIgnoreCase("fb"))
                showFacebookBanner(container);
            else
                showAdMobBanner(container);
        } else {
            AppLog.logVerbose("BannerAdsUtils", "not show");
            container.setVisibility(View.GONE);
        }

    }
}
