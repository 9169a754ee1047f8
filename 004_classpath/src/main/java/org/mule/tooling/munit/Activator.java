/*
 * An OSGi activator that stores itself in a static field on start and clears that field on stop,
 * so getDefault returns the running instance only between the two calls and null otherwise.
 */
package org.mule.tooling.munit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's bundle activator: keeps the started instance and its bundle.
 */
public class Activator implements BundleActivator {

    private static Activator plugin;

    /**
     * Set from the context in start; it stays null on an instance that was never started.
     */
    private Bundle bundle;

    @Override
    public void start(BundleContext context) throws Exception {
        bundle = context.getBundle();
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
    }

    public static Activator getDefault() {
        return plugin;
    }

    public Bundle getBundle() {
        return bundle;
    }

}
