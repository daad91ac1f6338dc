// Stand-in for Audience Network's AdSettings (the served SDK lacks buildLoadAdConfig): keeps the
// test device ids.
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        // Only stored here; no ad request ever reads it.
        testDevices.add(deviceIdHash);
    }
}
