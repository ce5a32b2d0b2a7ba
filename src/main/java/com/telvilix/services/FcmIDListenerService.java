/*
 * On each FCM token refresh, hands the new token to FcmRegistrationService through its background
 * job queue instead of handling it inline.
 */
package com.telvilix.services;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmIDListenerService extends FirebaseInstanceIdService {
   @Override
   public void onTokenRefresh() {
      Intent intent = new Intent(FcmIDListenerService.this, FcmRegistrationService.class);
      FcmRegistrationService.enqueueWork(FcmIDListenerService.this, intent);
   }
}
