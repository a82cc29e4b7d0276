/*
 * Maps the destroy-on-removal choice to the flag bits given to createVirtualDisplay, and tells
 * DisplayHost whether it must remove tasks itself.
 */
package com.dalvaro.andcode.agentdisplay;

/**
 * Virtual display flags, and whether the helper must remove the display's tasks itself before
 * releasing it.
 */
final class RemovalPolicy {
    static final int FLAG_PUBLIC = 1 << 0;
    static final int FLAG_OWN_CONTENT_ONLY = 1 << 3;
    static final int FLAG_DESTROY_CONTENT_ON_REMOVAL = 1 << 8;

    private RemovalPolicy() {}

    /**
     * With destroy-on-removal the result is 1|8|256 = 265; without it, 1|8 = 9.
     */
    static int flags(boolean destroyContentOnRemoval) {
        return destroyContentOnRemoval
                ? FLAG_PUBLIC | FLAG_OWN_CONTENT_ONLY | FLAG_DESTROY_CONTENT_ON_REMOVAL
                : FLAG_PUBLIC | FLAG_OWN_CONTENT_ONLY;
    }

    /**
     * True exactly when the display was created without the destroy flag.
     */
    static boolean needsTaskCleanup(boolean destroyContentOnRemoval) {
        return !destroyContentOnRemoval;
    }
}
