package com.obsalio.chatenglish.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Firebase calls onTokenRefresh here whenever this app instance's token changes.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Refreshed tokens are not handled.
    }
}
