/*
 * Owns the virtual display, the image reader that serves as its surface, and the handler thread on
 * which arriving frames are thrown away. create tries the flag set with destroy-content-on-removal
 * first, falls back to the plain set, and remembers which one succeeded. release passes that
 * choice to RemovalPolicy to decide whether root tasks must be removed through TaskFocus before
 * the display goes. Everything create allocates is freed again if creation ends in a
 * RuntimeException.
 */
package com.dalvaro.andcode.agentdisplay;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;

/** Creates the VirtualDisplay, keeps its surface drained, and releases it cleanly. */
final class DisplayHost {
    /**
     * Two buffers are enough because each frame is acquired and closed as soon as it arrives.
     */
    private static final int MAX_IMAGES = 2;
    private static final String DISPLAY_NAME = "andcode-agent-display";

    private final HandlerThread frameThread;
    private final ImageReader reader;
    private final VirtualDisplay display;
    /**
     * Records which flag set create succeeded with; release reads it to decide whether to remove
     * tasks.
     */
    private final boolean destroyContentOnRemoval;

    private DisplayHost(HandlerThread frameThread, ImageReader reader, VirtualDisplay display,
            boolean destroyContentOnRemoval) {
        this.frameThread = frameThread;
        this.reader = reader;
        this.display = display;
        this.destroyContentOnRemoval = destroyContentOnRemoval;
    }

    /**
     * Creates the display, first with DESTROY_CONTENT_ON_REMOVAL and, if that is refused, without
     * it; in that case the helper removes the display's root tasks itself before releasing.
     */
    static DisplayHost create(int width, int height, int densityDpi) throws ReflectiveOperationException {
        // A reflection failure here propagates before the thread or reader exist, so there is
        // nothing to free.
        DisplayManager displayManager = ShellContext.createDisplayManager();
        HandlerThread frameThread = new HandlerThread("agent-display-frames");
        frameThread.start();
        // Frames are never read here, so the reader only needs to keep the producer from
        // blocking.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
        // The listener runs on frameThread's looper, so frames keep being drained while the main
        // thread blocks in accept.
        reader.setOnImageAvailableListener(DisplayHost::dropFrame, new Handler(frameThread.getLooper()));
        try {
            // Makes two attempts, true then false. A null display, or a RuntimeException on the
            // first attempt only, moves on to the next attempt; a RuntimeException on the second
            // attempt is rethrown.
            for (boolean destroyOnRemoval : new boolean[] {true, false}) {
                try {
                    VirtualDisplay display = displayManager.createVirtualDisplay(DISPLAY_NAME,
                            width, height, densityDpi, reader.getSurface(),
                            RemovalPolicy.flags(destroyOnRemoval));
                    if (display == null) {
                        log("createVirtualDisplay returned null (destroy-on-removal "
                                + destroyOnRemoval + ")");
                        continue;
                    }
                    log("display created " + (destroyOnRemoval
                            ? "with DESTROY_CONTENT_ON_REMOVAL"
                            : "without DESTROY_CONTENT_ON_REMOVAL, tasks are removed on release"));
                    return new DisplayHost(frameThread, reader, display, destroyOnRemoval);
                } catch (RuntimeException refusal) {
                    if (!destroyOnRemoval) {
                        throw refusal;
                    }
                    log("createVirtualDisplay refused DESTROY_CONTENT_ON_REMOVAL, retrying "
                            + "without it: " + refusal);
                }
            }
            // Reached only when both attempts returned null.
            throw new IllegalStateException("createVirtualDisplay returned null");
        } catch (RuntimeException e) {
            // Any RuntimeException, including a rethrown refusal, closes the reader and stops the
            // frame thread before it propagates.
            reader.close();
            frameThread.quitSafely();
            throw e;
        }
    }

    int displayId() {
        return display.getDisplay().getDisplayId();
    }

    void release() {
        // Tasks are removed while the display still exists, since removeTasks lists them by this
        // display's id.
        if (RemovalPolicy.needsTaskCleanup(destroyContentOnRemoval)) {
            removeTasks();
        }
        // Releases the display first, then the reader whose surface it rendered into, then the
        // thread that drained that reader.
        display.release();
        reader.close();
        frameThread.quitSafely();
    }

    // Only used when the display was created without DESTROY_CONTENT_ON_REMOVAL.
    private void removeTasks() {
        try {
            int displayId = displayId();
            // If listing fails, the whole step is only logged, and release goes on to free the
            // display.
            List<Integer> rootTasks = TaskFocus.rootTaskIdsOnDisplay(displayId);
            log("removing " + rootTasks.size() + " root task(s) from display " + displayId
                    + " before release");
            for (int rootTaskId : rootTasks) {
                // Each removal is tried on its own, so one failing task does not stop the rest.
                try {
                    TaskFocus.removeRootTask(rootTaskId);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log("could not remove root task " + rootTaskId + ": " + e);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("could not list the display's tasks, they may move to the main screen: " + e);
        }
    }

    private static void log(String message) {
        System.out.println(message);
        System.out.flush();
    }

    // Discards each frame as soon as it arrives.
    private static void dropFrame(ImageReader reader) {
        try {
            // acquireLatestImage returns the newest frame, dropping older queued ones, or null
            // when none is queued; closing it hands the buffer back. Runtime errors are swallowed
            // so the frame thread keeps running.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                image.close();
            }
        } catch (RuntimeException ignored) {
        }
    }
}
