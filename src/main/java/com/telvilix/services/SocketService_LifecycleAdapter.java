/*
 * Passes process lifecycle events to SocketService: ON_START calls onStart and ON_STOP calls
 * onStop. Each call is gated by the logger's approval when a logger is supplied, and other events
 * do nothing.
 */
package com.telvilix.services;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class SocketService_LifecycleAdapter implements GeneratedAdapter {
   final SocketService mReceiver;

   SocketService_LifecycleAdapter(SocketService receiver) {
      this.mReceiver = receiver;
   }

   @Override
   public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      // SocketService declares no ON_ANY handlers, so the any-event pass returns at once.
      if (onAny) {
         return;
      }

      if (event == Lifecycle.Event.ON_START) {
         if (!hasLogger || logger.approveCall("onStart", 1)) {
            this.mReceiver.onStart();
         }
         return;
      }

      if (event == Lifecycle.Event.ON_STOP) {
         if (!hasLogger || logger.approveCall("onStop", 1)) {
            this.mReceiver.onStop();
         }
         return;
      }
   }
}
