/*
 * Stand-in for Firebase JobDispatcher: a job to run, its service, tag and trigger.
 */
package com.firebase.jobdispatcher;

/**
 * Build() here copies the builder's settings unchecked, unlike the library, whose builder
 * validates the job and throws when, for instance, its service or tag is missing.
 */
public class Job {
    final Class<? extends JobService> mService;
    final String mTag;
    final boolean mReplaceCurrent;
    final boolean mRecurring;
    final Trigger mTrigger;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mReplaceCurrent = builder.mReplaceCurrent;
        mRecurring = builder.mRecurring;
        mTrigger = builder.mTrigger;
    }

    public static class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private boolean mReplaceCurrent;
        private boolean mRecurring;
        private Trigger mTrigger = Trigger.executionWindow(0, 0);

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
