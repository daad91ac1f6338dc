// Stand-in for firebase-config's FirebaseRemoteConfigSettings (no registry serves firebase-config).
// The app only builds the default settings, so there is nothing to hold.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    /**
     * Has no setters here, unlike Firebase's builder.
     */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
