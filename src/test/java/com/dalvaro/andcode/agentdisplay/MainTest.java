/*
 * Runs the helper and its clients as separate processes through stubs/app_process and checks their
 * output, their exit codes and the helper's state file. A daemon thread reads the helper's output
 * line by line into a queue that await scans. run collects a client's whole output once it exits.
 * Every started process is killed after each test, so none keeps the socket name held into the
 * next test.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.ShadowLocalSocket;

/** The helper and its clients as separate processes, each started through stubs/app_process. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The helper's state file, at one fixed place shared by every run.
     */
    private static final File STATE = new File(Main.STATE_DIRECTORY, StateFile.NAME);
    private static final String[] SERVER = {"server", "1080", "1920", "420"};

    private final List<Process> started = new ArrayList<>();

    private Process start(String... args) throws IOException {
        // "/" fills the parent-directory slot that app_process takes before the class name.
        List<String> command = new ArrayList<>(List.of("stubs/app_process", "/", Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        started.add(process);
        return process;
    }

    /** Exit code, standard output and standard error of a whole run, less Robolectric's warnings. */
    private String run(String... args) throws Exception {
        Process process = start(args);
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Gives, for example, "1 error unknown command\n": the exit code, a space, then stdout,
        // then stderr with each Robolectric WARN line removed whole.
        return process.waitFor() + " " + out + err.replaceAll("(?m)^\\[Robolectric\\] WARN: .*\n", "");
    }

    /** The helper's output lines as they come. */
    private static BlockingQueue<String> lines(Process helper) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Daemon, so a helper whose output never closes does not keep the test JVM running.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(
                helper.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private static String await(BlockingQueue<String> lines, String start) throws InterruptedException {
        // Each poll waits up to 60 s; lines that don't match are dropped, so the next await sees
        // only later lines.
        for (String line; (line = lines.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) return line;
        }
        throw new AssertionError("no line starting with " + start);
    }

    /** Pings the helper every few seconds, as the agent would, however slowly clients start here. */
    private static Thread keepPinging() {
        // Pings every 5 s, well inside the helper's 30 s watchdog; the loop ends on a reply other
        // than ok or on any exception, including an interrupt during the sleep.
        Thread pinger = new Thread(() -> {
            try {
                while (Command.REPLY_OK.equals(ControlServerTest.send("ping"))) Thread.sleep(5000);
            } catch (Exception stopped) {
            }
        });
        pinger.setDaemon(true);
        pinger.start();
        return pinger;
    }

    @After
    public void endProcesses() throws InterruptedException {
        for (Process process : started) process.destroyForcibly().waitFor();
    }

    @Test
    public void helperServesOneCommandPerConnectionUntilStopped() throws Exception {
        Process helper = start(SERVER);
        BlockingQueue<String> log = lines(helper);
        String ready = await(log, "ready: display ");
        String displayId = ready.split(" ")[2];
        assertEquals("ready: display " + displayId + " 1080x1920 @420dpi", ready);
        // The state file holds the display id, the helper's own pid and version 1, as compact
        // JSON.
        assertEquals("{\"displayId\":" + displayId + ",\"pid\":" + helper.pid() + ",\"version\":1}",
                Files.readString(STATE.toPath()));
        Thread pinger = keepPinging();

        assertEquals("1 error unknown command\n", run("client", "hello"));
        // With an argument, stop is an unknown command, and the helper keeps running.
        assertEquals("1 error unknown command\n", run("client", "stop", "now"));
        String second = run("server", "800", "600", "160");
        // The second server fails at the bind, and, as the next check shows, it does so before
        // creating any display.
        assertTrue(second, second.startsWith(
                "1 cannot bind socket andcode-agent-display (is a helper already running?): "));
        assertFalse(second, second.contains("display created"));
        // A connection that stays silent must not keep another client's ping from being answered.
        try (LocalSocket silent = ControlServerTest.connect()) {
            assertEquals("0 ok\n", run("client", "ping"));
        }
        pinger.interrupt();
        pinger.join();
        assertEquals("0 ok\n", run("client", "stop"));
        await(log, "stopping: stop command");
        // The stop command ends the helper with exit code 0 and removes the state file.
        assertEquals(0, helper.waitFor());
        assertFalse(STATE.exists());
    }

    @Test
    public void clientWithoutHelperAndBadArgumentsFail() throws Exception {
        String noHelper = run("client", "ping");
        assertTrue(noHelper, noHelper.startsWith("1 error "));
        // Width 100 fails first, so only that error shows; bad arguments exit with 2, and the
        // message and usage are joined by ". ".
        assertEquals("2 error width must be between 200 and 4096, got 100. " + LaunchArgs.usage() + "\n",
                run("server", "100", "100", "100"));
    }

    /** A peer in a process of its own, as the given uid: sends ping and prints any reply. */
    private static String ping(int uid) throws Exception {
        Path peer = Files.createTempFile("peer", ".java");
        // The peer is a single-file Java program run straight from source: it sends ping, reads at
        // most 64 bytes once and prints them.
        Files.writeString(peer, "class Peer { public static void main(String[] a) throws Exception {"
                + " var channel = java.nio.channels.SocketChannel.open(java.net.UnixDomainSocketAddress.of(a[0]));"
                + " channel.write(java.nio.ByteBuffer.wrap(\"ping\\n\".getBytes()));"
                + " var reply = java.nio.ByteBuffer.allocate(64); channel.read(reply);"
                + " System.out.print(new String(reply.array(), 0, reply.position())); } }");
        // World-readable, so java running as the other uid can read the source.
        Files.setPosixFilePermissions(peer, PosixFilePermissions.fromString("rw-r--r--"));
        // setpriv sets the real and effective uid and gid and clears the supplementary groups, so
        // the helper's peer credentials show the given uid.
        Process process = new ProcessBuilder("setpriv", "--reuid=" + uid, "--regid=" + uid, "--clear-groups",
                System.getProperty("java.home") + "/bin/java", peer.toString(),
                ShadowLocalSocket.addressOf(Main.SOCKET_NAME).getPath().toString()).start();
        String reply = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        Files.delete(peer);
        return reply;
    }

    @Test
    public void onlyRootAndShellAreServedAndSigtermCleansUp() throws Exception {
        Process helper = start(SERVER);
        BlockingQueue<String> log = lines(helper);
        await(log, "ready: ");
        // uid 2000, the shell user, is served; uid 65534 gets no bytes back, and the helper logs
        // the refusal.
        assertEquals("ok\n", ping(2000));
        assertEquals("", ping(65534));
        await(log, "refused a connection from uid 65534");

        // destroy asks for normal termination, SIGTERM, and the helper's cleanup still removes the
        // state file.
        helper.toHandle().destroy();
        await(log, "stopping: signal or exit");
        helper.waitFor();
        assertFalse(STATE.exists());
    }

    @Test
    public void watchdogStopAndBackstopEndAHelperStuckOnATricklingClient() throws Exception {
        Process helper = start(SERVER);
        BlockingQueue<String> log = lines(helper);
        await(log, "ready: ");
        // One byte every 500 ms with no newline keeps the helper reading a line that never ends,
        // while no ping arrives.
        Thread trickle = new Thread(() -> {
            try (LocalSocket socket = ControlServerTest.connect()) {
                while (true) {
                    socket.getOutputStream().write('p');
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException ended) {
            }
        });
        trickle.setDaemon(true);
        trickle.start();

        await(log, "stopping: no ping for 30 seconds");
        // The helper stays stuck after the watchdog's stop request until the backstop forces exit
        // 3000 ms later, still with code 0 and the state file gone.
        await(log, "stopping: still running 3000 ms after the request, forcing exit");
        assertEquals(0, helper.waitFor());
        assertFalse(STATE.exists());
    }
}
