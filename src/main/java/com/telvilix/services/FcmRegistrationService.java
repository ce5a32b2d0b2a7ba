/*
 * Runs queued in the background to read the device's current FCM token, store it locally, and
 * register it with the server using the saved access token. It then stores the id the server
 * returns in the reply's "result" object, which LogoutIntentService later uses to unregister the
 * token.
 */
package com.telvilix.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import org.json.JSONObject;

public class FcmRegistrationService extends android.support.v4.app.JobIntentService {
   private static final String TAG = "FcmRegistrationService";
   private static final int JOB_ID = 1003;/*a unique ID for this intent service*/

   public FcmRegistrationService() {
      super();
   }

   public static void enqueueWork(Context context, Intent intent) {
      enqueueWork(context, FcmRegistrationService.class, JOB_ID, intent);
   }

   @Override
   public void onHandleWork(Intent intent) {
      try {
         FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(); //the instance ID for this service
         String firebaseToken = instanceId.getToken();//this device's FCM token

         // A null or empty token means none is available yet, so nothing is saved or sent; a later
         // token refresh enqueues this work again.
         if (TextUtils.isEmpty(firebaseToken)) {
            return;
         }

         Persistence.saveFcmToken(this, firebaseToken);

         String registerResult = Api.registerFcmToken(firebaseToken, Persistence.getAccessToken(this));

         if (!TextUtils.isEmpty(registerResult)) {
            JSONObject resultObject = new JSONObject(registerResult).optJSONObject("result");

            if (resultObject != null) {
               String fcmTokenId = resultObject.optString("id");

               // The id is saved only when present, so an empty reply, a missing result or a blank
               // id leaves any previously saved id in place.
               if (!TextUtils.isEmpty(fcmTokenId)) {
                  Persistence.saveFcmTokenId(this, fcmTokenId);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
