/*
 * Builds a DisplayManager around a context that wraps the process's system context but reports the
 * shell package. On API 31+ that context also reports a shell-uid attribution source. The system
 * context comes from starting the framework's ActivityThread through reflection, which needs a
 * main looper first. DisplayManager's Context constructor is not public, so it is reached through
 * reflection as well.
 */
package com.dalvaro.andcode.agentdisplay;

import android.content.AttributionSource;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Constructor;

/**
 * A Context built on the system context that presents itself as the "com.android.shell" package
 * and, on API 31+, carries an attribution source for the shell uid.
 */
final class ShellContext extends ContextWrapper {
    static final String SHELL_PACKAGE = "com.android.shell";
    private static final int SHELL_UID = 2000;

    private ShellContext(Context base) {
        super(base);
    }

    /** A DisplayManager whose callers identify as the shell package. */
    static DisplayManager createDisplayManager() throws ReflectiveOperationException {
        // Each call starts the system ActivityThread again and builds a new wrapper;
        // DisplayHost.create calls this once.
        Constructor<DisplayManager> constructor =
                DisplayManager.class.getDeclaredConstructor(Context.class);
        // The constructor is not public, so access checks are lifted before it is invoked.
        constructor.setAccessible(true);
        return constructor.newInstance(new ShellContext(systemContext()));
    }

    private static Context systemContext() throws ReflectiveOperationException {
        // Prepare a main looper if there is none before starting the system ActivityThread.
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("systemMain").invoke(null);
        return (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
    }

    /**
     * Both package-name getters are overridden, so either one the framework reads gives the shell
     * package.
     */
    @Override
    public String getPackageName() {
        return SHELL_PACKAGE;
    }

    @Override
    public String getOpPackageName() {
        return SHELL_PACKAGE;
    }

    @Override
    public AttributionSource getAttributionSource() {
        // On API 31+ pin the source to the shell uid and package; fall back to the base source.
        AttributionSource base = super.getAttributionSource();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return base;
        try {
            Constructor<AttributionSource> constructor = AttributionSource.class.getDeclaredConstructor(
                    int.class, String.class, String.class);
            constructor.setAccessible(true);
            // A new AttributionSource is built on every call; the null third argument leaves its
            // attribution tag unset.
            return constructor.newInstance(SHELL_UID, SHELL_PACKAGE, null);
        } catch (ReflectiveOperationException ignore) {
            return base;
        }
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
