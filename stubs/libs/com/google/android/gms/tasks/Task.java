/*
 * Stand-in for Google Play services' Task: every task here has already succeeded with its result,
 * so each success listener, whenever it is added, is called with the result on the main looper,
 * and failure listeners are never called.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;

    public Task(T result) {
        mResult = result;
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
