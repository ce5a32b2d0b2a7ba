/*
 * Stand-in for Firebase JobDispatcher: what a running job is told about itself.
 */
package com.firebase.jobdispatcher;

public class JobParameters {
    final String mTag;

    JobParameters(String tag) {
        mTag = tag;
    }
}
