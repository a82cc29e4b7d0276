/*
 * Reaches the framework's activity task manager service through reflection. find resolves a method
 * on the hidden interface by trying names in order, call fetches the service and invokes the
 * method, and intField reads an id from a result object by public field name. rootTaskIdsOnDisplay
 * and removeRootTask combine these for DisplayHost's task cleanup, resolving their method again on
 * every call.
 */
package com.dalvaro.andcode.agentdisplay;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries and removes root tasks belonging to a display, through the hidden activity task
 * manager interface and reflection. Each call tries a list of method names in order.
 */
final class TaskFocus {
    private static final String SERVICE_INTERFACE = "android.app.IActivityTaskManager";
    private static final String ACTIVITY_TASK_MANAGER = "android.app.ActivityTaskManager";

    private TaskFocus() {}

    static List<Integer> rootTaskIdsOnDisplay(int displayId) throws ReflectiveOperationException {
        // The first name that exists with an int parameter wins; if neither exists, the last
        // NoSuchMethodException propagates.
        Method getAll = find(new String[] {
                "getAllRootTaskInfosOnDisplay",
                "getAllStackInfosOnDisplay"
        }, int.class);
        Object result = call(getAll, displayId);
        List<Integer> ids = new ArrayList<>();
        // A result that is not a List, including null, gives an empty id list rather than an
        // error.
        if (result instanceof List) {
            for (Object info : (List<?>) result) {
                // Reads taskId, or stackId where there is no taskId field.
                ids.add(intField(info, "taskId", "stackId"));
            }
        }
        return ids;
    }

    static void removeRootTask(int rootTaskId) throws ReflectiveOperationException {
        // Names are tried in this order, so removeRootTask is used whenever it exists.
        Method remove = find(new String[] {
                "removeRootTask",
                "removeStack",
                "removeTask"
        }, int.class);
        call(remove, rootTaskId);
    }

    static Method find(String[] names, Class<?>... parameterTypes)
            throws ReflectiveOperationException {
        Class<?> service = Class.forName(SERVICE_INTERFACE);
        NoSuchMethodException last = null;
        for (String name : names) {
            try {
                return service.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                last = e;
            }
        }
        // names must not be empty: with an empty array, last stays null and throwing it raises a
        // NullPointerException.
        throw last;
    }

    static Object call(Method method, Object... args) throws ReflectiveOperationException {
        // The service is looked up on every call, not cached.
        Object service = Class.forName(ACTIVITY_TASK_MANAGER)
                .getMethod("getService")
                .invoke(null);
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            // Runtime exceptions from the service are unwrapped so callers catch them directly.
            // Other causes stay wrapped in the InvocationTargetException, which is itself a
            // ReflectiveOperationException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw e;
        }
    }

    static int intField(Object target, String primary, String fallback)
            throws ReflectiveOperationException {
        Field field;
        try {
            // getField sees public fields only, including inherited ones; if neither name exists,
            // the fallback's NoSuchFieldException propagates.
            field = target.getClass().getField(primary);
        } catch (NoSuchFieldException e) {
            field = target.getClass().getField(fallback);
        }
        return field.getInt(target);
    }
}
