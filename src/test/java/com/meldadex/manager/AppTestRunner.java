/*
 * Test runner that all test classes share, built on Robolectric's runner with a single change to
 * its class-loader configuration.
 */
package com.meldadex.manager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving org.apache.http to httpclient's jar: android-all's copies of some
 * of its classes break https. Every test class uses it, since Robolectric shares one sandbox
 * between configurations that differ only in this.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the parent's configuration so every other setting is kept; the trailing dot
        // in the prefix limits the exclusion to classes in org.apache.http and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
    }
}
