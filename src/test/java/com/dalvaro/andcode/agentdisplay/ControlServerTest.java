/*
 * Runs ControlServer in this process on Robolectric's clock, which moves only when the test
 * advances it, and talks to it over the local socket. connect opens the socket, and send writes
 * one line and reads one reply line. The test waits for the state file as the sign that the helper
 * is up. It then moves the clock to show that a ping pushes the deadline back and that thirty
 * seconds of silence end the run.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The helper in this process, on Robolectric's clock, which only moves when told to. */
@RunWith(RobolectricTestRunner.class)
public class ControlServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static LocalSocket connect() throws IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(Main.SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
        return socket;
    }

    static String send(String line) throws Exception {
        try (LocalSocket socket = connect()) {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    // A stopped helper's backstop goes on polling the shared clock, which later tests move.
    @After
    public void endBackstops() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("agent-display-backstop")) thread.interrupt();
        }
    }

    @Test
    public void pingPutsTheWatchdogOffAndSilenceStopsTheHelper() throws Exception {
        File state = new File(folder.getRoot(), StateFile.NAME);
        LaunchArgs args = LaunchArgs.parse(new String[] {"server", "1080", "1920", "420"});
        FutureTask<Integer> helper = new FutureTask<>(() -> ControlServer.run(args, folder.getRoot()));
        new Thread(helper).start();
        // The state file appears once the helper is ready; the loop fails at once if the helper
        // ended before that.
        while (!state.exists()) {
            assertFalse(helper.isDone());
            Thread.sleep(10);
        }

        // Taking the start as zero, a ping at 20 s puts the deadline 30 s later, at 50 s; the next
        // 29.9 s leaves it 100 ms short.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        assertEquals(Command.REPLY_OK, send("ping"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(29_900));
        // A real sleep gives the helper's polling time to see the moved clock, so staying alive
        // here shows the ping counted.
        Thread.sleep(1500);
        assertFalse(helper.isDone());

        // The last 100 ms reaches the deadline exactly, so the helper returns 0 and deletes its
        // state file.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals(0, (int) helper.get(5, TimeUnit.SECONDS));
        assertFalse(state.exists());
    }
}
