/*
 * Stand-in for the system ActivityThread that a device starts for app_process: systemMain hands
 * back the ActivityThread that Robolectric already runs, with its system context.
 */
package device;

import android.app.ActivityThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowSystemActivityThread extends ShadowActivityThread {
    @Implementation
    protected static ActivityThread systemMain() {
        return (ActivityThread) RuntimeEnvironment.getActivityThread();
    }
}
