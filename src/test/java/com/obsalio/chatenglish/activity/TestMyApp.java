/*
 * Prepares the test process before the real application start: the stub server first, then nulled
 * singletons, re-enabled click handling, a cleared chat-open flag, and the manifest's content
 * providers, and only then MyApp.onCreate. Any reflection or provider failure becomes an
 * IllegalStateException, so a broken setup fails every test at application start, not partway
 * through a test.
 */
package com.obsalio.chatenglish.activity;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.obsalio.chatenglish.activity.fragment.FragmentChat;
import com.obsalio.stub.StubServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Robolectric's stand-in for MyApp (it picks Test + the application's name). Android creates the
 * manifest's content providers, FirebaseInitProvider among them, before Application.onCreate;
 * Robolectric does not, so this does it first, highest initOrder first, then runs MyApp. The stub
 * server starts before anything else, so the JVM's first TLS use finds its trust store. A new
 * process starts with no singletons: Robolectric keeps statics between tests, so they are cleared.
 */
public class TestMyApp extends MyApp {
    /**
     * Pairs of class name and static field name. Renaming any of them in the app or a library
     * makes Class.forName or getDeclaredField throw here.
     */
    private static final String[][] SINGLETONS = {
            {"app.api.UserManager", "instance"}, {"app.util.AdsManager", "instance"},
            {"app.db.MessageDbHelper", "instance"}, {"app.api.RequestQueueHolder", "requestQueue"},
            {"app.util.ImageLoaderProvider", "imageLoader"}, {"app.util.ImageLoaderProvider", "bitmapCache"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance"}};

    @Override
    public void onCreate() {
        StubServer.ensureStarted();
        try {
            for (String[] field : SINGLETONS) {
                Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
                singleton.setAccessible(true);
                // A null target addresses the static field; a final field would make set throw.
                singleton.set(null, null);
            }
            // ButterKnife turns clicks back on only through a post that a test may never run
            Field clicks = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
            // Without this, a chat left open by an earlier test would carry over through this
            // static flag.
            FragmentChat.isChatOpen = false;
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // Descending initOrder creates the providers in the order Android uses.
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                // create(info) passes the manifest's provider info, so each provider starts with
                // its declared authority.
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Runs last, after the providers exist, which is what lets Firebase be used from
        // MyApp.onCreate.
        super.onCreate();
    }
}
