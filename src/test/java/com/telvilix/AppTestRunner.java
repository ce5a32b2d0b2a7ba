package com.telvilix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the cloud server stand-in and org.json loaded once per JVM outside the
 * sandbox, so the server outlives each test's sandbox and tests read its state directly, and with
 * the app's background work handed to the Host and SystemClock.sleep sleeping for real.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.telvilix.standin")
                .doNotAcquirePackage("org.json")
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {ShadowJobIntentService.class, ShadowSystemClockSleep.class};
    }
}
