/*
 * Stand-in for a device's app_process, which stubs/app_process starts: runs the named class's
 * main inside a Robolectric sandbox (sdk and shadows from robolectric.properties), with the real
 * pid and with Robolectric's clock running in real time, as a device's does. The class's
 * System.exit ends the process with its code.
 */
package device;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppProcess {
    // The sandbox loads this class again, so the arguments cross over as a system property.
    private static final String ARGUMENTS = "device.app_process.arguments";
    private static final long CLOCK_TICK_MILLIS = 10;

    /** Takes the class name and its arguments, as app_process does after its parent directory. */
    public static void main(String[] args) {
        System.setProperty(ARGUMENTS, String.join("\0", args));
        Result result = new JUnitCore().run(Request.method(AppProcess.class, "run"));
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty(ARGUMENTS).split("\0", -1);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Thread clock = new Thread(AppProcess::runClock, "app_process-clock");
        clock.setDaemon(true);
        clock.start();
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    private static void runClock() {
        long last = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(CLOCK_TICK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
