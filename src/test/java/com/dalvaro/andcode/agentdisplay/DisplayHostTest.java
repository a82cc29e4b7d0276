/*
 * Checks that DisplayHost falls back when the display service refuses the destroy-content flag,
 * and that release removes the display's root tasks before the display goes. The shadowed task
 * service lists tasks 11, 12 and 13 on any display and throws on removing 12. The test wraps the
 * real display manager service in a proxy that throws for any create call carrying the flag. The
 * task proxy appends to the shared events list, which the test compares in order.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** A device that refuses DESTROY_CONTENT_ON_REMOVAL and has root tasks on the helper's display. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayHostTest.DeviceTasks.class)
public class DisplayHostTest {
    /**
     * Task id whose removal the device refuses.
     */
    private static final int REFUSED_TASK = 12;
    private static final List<String> events = new ArrayList<>();
    /**
     * Display id of the last listing, used to tell whether a removal happens while that display
     * still exists.
     */
    private static int listedDisplay;

    /** The device's activity task service: three root tasks on any display, one that won't go. */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class DeviceTasks {
        @Implementation
        protected static IActivityTaskManager getService() {
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                        // For the listing call the first argument is a display id; for the other
                        // calls it is a task id.
                        int id = (int) args[0];
                        if (method.getName().equals("getAllRootTaskInfosOnDisplay")) {
                            events.add("list " + id);
                            listedDisplay = id;
                            List<ActivityTaskManager.RootTaskInfo> tasks = new ArrayList<>();
                            for (int taskId : new int[] {11, REFUSED_TASK, 13}) {
                                ActivityTaskManager.RootTaskInfo task = new ActivityTaskManager.RootTaskInfo();
                                task.taskId = taskId;
                                tasks.add(task);
                            }
                            return tasks;
                        }
                        // Throwing before anything is recorded keeps task 12 out of the expected
                        // events.
                        if (id == REFUSED_TASK) throw new SecurityException("refused");
                        // Non-null display info means the display has not been released yet.
                        boolean onDisplay = DisplayManagerGlobal.getInstance().getDisplayInfo(listedDisplay) != null;
                        events.add(method.getName() + " " + id + (onDisplay ? " on display" : " after release"));
                        return true;
                    });
        }
    }

    @Test
    public void refusedDestroyFlagFallsBackAndRemovesTasksBeforeRelease() throws Exception {
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        // The real service, kept so the proxy can forward calls to it.
        IDisplayManager service = ReflectionHelpers.getField(global, "mDm");
        List<Integer> attempts = new ArrayList<>();
        ReflectionHelpers.setField(global, "mDm", Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                new Class<?>[] {IDisplayManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createVirtualDisplay")) {
                        int flags = ((VirtualDisplayConfig) args[0]).getFlags();
                        attempts.add(flags);
                        if ((flags & RemovalPolicy.FLAG_DESTROY_CONTENT_ON_REMOVAL) != 0) {
                            throw new SecurityException("DESTROY_CONTENT_ON_REMOVAL needs a system app");
                        }
                    }
                    try {
                        // Unwrapping InvocationTargetException lets callers see the service's own
                        // exception, as they would without the proxy.
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));

        DisplayHost display = DisplayHost.create(1080, 1920, 420);
        // The first try, 265, carries the flag and is refused; the retry, 9, is 256 less and goes
        // through.
        assertEquals(List.of(265, 9), attempts);
        int displayId = display.displayId();
        assertNotNull(global.getDisplayInfo(displayId));

        display.release();
        // After one listing, tasks 11 and 13 are removed while the display still exists, and the
        // refusal for 12 does not stop the rest.
        assertEquals(List.of("list " + displayId, "removeTask 11 on display", "removeTask 13 on display"), events);
        // The display itself is gone only after the task removals.
        assertNull(global.getDisplayInfo(displayId));
    }
}
