/*
 * Starts the app under Robolectric and checks that the application object is a MyApp, and that the
 * default FirebaseApp and the remote config singleton can be obtained as soon as a test begins,
 * with no setup in the test itself.
 */
package com.obsalio.chatenglish;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obsalio.chatenglish.activity.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void appStartsWithItsLibraries() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertNotNull(FirebaseApp.getInstance());
        assertNotNull(FirebaseRemoteConfig.getInstance());
    }
}
