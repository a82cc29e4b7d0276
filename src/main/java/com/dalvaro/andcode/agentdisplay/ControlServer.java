/*
 * Runs the resident helper. It binds the abstract control socket, creates the virtual display and
 * publishes the state file, then serves one command per connection on the calling thread until a
 * stop is requested. Stops come from a stop command, from the watchdog thread when pings cease, or
 * from the shutdown hook. StopCoordinator lets only the first of these log, wake the blocked
 * accept and start the backstop thread that halts the process if shutdown has not finished within
 * the grace period. cleanUp can be reached from the main thread, the shutdown hook and the
 * backstop, and a lock keeps those runs from overlapping; the backstop skips cleanUp while another
 * thread holds that lock, so a stuck clean-up cannot keep it from halting.
 */
package com.dalvaro.andcode.agentdisplay;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/** Accepts control connections from the shell or root uid and serializes shutdown. */
final class ControlServer {
    private static final int READ_TIMEOUT_MILLIS = 2000;
    private static final long WATCHDOG_CHECK_MILLIS = 1000;
    private static final long BACKSTOP_CHECK_MILLIS = 100;
    private static final int ROOT_UID = 0;
    private static final int SHELL_UID = 2000;

    private final LocalServerSocket server;
    private final DisplayHost display;
    private final StateFile state;
    private final Watchdog watchdog;
    private final StopCoordinator stop = new StopCoordinator(StopCoordinator.DEFAULT_GRACE_MILLIS);
    private final ReentrantLock cleanUpLock = new ReentrantLock();

    private ControlServer(LocalServerSocket server, DisplayHost display, StateFile state,
            Watchdog watchdog) {
        this.server = server;
        this.display = display;
        this.state = state;
        this.watchdog = watchdog;
    }

    /**
     * Binding the socket comes first, so a second helper fails with exit code 1 before it touches
     * the display; if the display cannot be created, the socket is closed again. The watchdog
     * starts counting here, so the first ping must arrive within its timeout.
     */
    static int run(LaunchArgs args, File stateDirectory) {
        StateFile state = new StateFile(stateDirectory);
        LocalServerSocket server;
        try {
            server = new LocalServerSocket(Main.SOCKET_NAME);
        } catch (IOException e) {
            log("cannot bind socket " + Main.SOCKET_NAME + " (is a helper already running?): "
                    + e.getMessage());
            return 1;
        }
        DisplayHost display;
        try {
            display = DisplayHost.create(args.width, args.height, args.densityDpi);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("cannot create the virtual display: " + e);
            closeQuietly(server);
            return 1;
        }
        return new ControlServer(server, display, state,
                new Watchdog(Watchdog.DEFAULT_TIMEOUT_MILLIS, now())).serve(args);
    }

    private int serve(LaunchArgs args) {
        // Main calls System.exit with serve's result, so this hook also runs after a normal stop;
        // in that case cleanUp runs a second time.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (stop.request("signal or exit", now())) log("stopping: signal or exit");
            cleanUp();
        }));
        try {
            // The file is written only after the display exists, so its displayId is real; if the
            // write fails, everything is released and run returns 1.
            state.write(StateFile.toJson(display.displayId(), android.os.Process.myPid(), Main.VERSION));
        } catch (IOException e) {
            log("cannot write state file: " + e.getMessage());
            cleanUp();
            return 1;
        }
        log("ready: display " + display.displayId() + " " + args.width + "x" + args.height
                + " @" + args.densityDpi + "dpi");

        Thread watchThread = new Thread(this::watch, "agent-display-watchdog");
        // As a daemon, the watchdog thread never keeps the process alive after the main thread
        // returns.
        watchThread.setDaemon(true);
        watchThread.start();

        acceptLoop();
        cleanUp();
        return 0;
    }

    private void acceptLoop() {
        // Each pass serves one connection to completion before accepting the next, so a silent
        // client delays the others by up to the read timeout. Once wakeAccept closes the socket,
        // accept throws, nothing is logged because stopping is already set, and the loop ends.
        while (!stop.isStopping()) {
            try (LocalSocket connection = server.accept()) {
                handle(connection);
            } catch (IOException e) {
                if (!stop.isStopping()) log("accept failed: " + e.getMessage());
            }
        }
    }

    private void handle(LocalSocket connection) throws IOException {
        // Only the shell and root uids may issue commands; any other peer is logged and closed
        // without a reply.
        int uid = connection.getPeerCredentials().getUid();
        if (uid != SHELL_UID && uid != ROOT_UID) {
            log("refused a connection from uid " + uid);
            return;
        }
        // A client that connects and stays silent makes readLine throw after this timeout, and
        // acceptLoop catches that instead of blocking forever.
        connection.setSoTimeout(READ_TIMEOUT_MILLIS);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8));
        OutputStreamWriter writer = new OutputStreamWriter(
                connection.getOutputStream(), StandardCharsets.UTF_8);
        Command command = Command.parse(reader.readLine());
        switch (command.kind) {
            case PING :
                // A ping pushes the watchdog deadline to a full timeout from now.
                watchdog.ping(now());
                reply(writer, Command.REPLY_OK);
                break;
            case STOP :
                // The reply is written and flushed before the stop begins, so the client still
                // sees ok while the server socket is being torn down.
                reply(writer, Command.REPLY_OK);
                requestStop("stop command");
                break;
            default :
                reply(writer, Command.REPLY_UNKNOWN);
                break;
        }
    }

    private void watch() {
        // Sleeps at most a second, and less when the deadline is nearer: with 400 ms remaining it
        // sleeps 400 ms, and it never sleeps less than 1 ms.
        while (!stop.isStopping()) {
            if (watchdog.isExpired(now())) {
                // The method returns after requesting, so the watchdog triggers a stop at most
                // once.
                requestStop("no ping for 30 seconds");
                return;
            }
            try {
                Thread.sleep(Math.min(WATCHDOG_CHECK_MILLIS,
                        Math.max(1, watchdog.remainingMillis(now()))));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void requestStop(String reason) {
        // Only the first caller gets past this check, so wakeAccept and the backstop thread run
        // once whichever source asked first.
        if (!stop.request(reason, now())) return;
        log("stopping: " + reason);
        wakeAccept();
        Thread backstop = new Thread(this::forceExitWhenDue, "agent-display-backstop");
        backstop.setDaemon(true);
        backstop.start();
    }

    // Shuts the server socket down and connects to it once, so a blocked accept() returns.
    private void wakeAccept() {
        try {
            Os.shutdown(server.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (ErrnoException | RuntimeException e) {
            log("could not shut the server socket down: " + e);
        }
        // If accept returns this wake connection, handle either refuses it or answers it as an
        // empty, unknown command; either way the loop then exits on the stopping flag. A failed
        // connect is ignored.
        try (LocalSocket wake = new LocalSocket()) {
            wake.connect(new LocalSocketAddress(Main.SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
        } catch (IOException ignored) {
        }
        // Closing the socket afterwards makes any later accept fail at once.
        closeQuietly(server);
    }

    private void forceExitWhenDue() {
        // Polls every 100 ms. With the default 3000 ms grace, a stop requested at t=10000 forces
        // exit on the first check at or after t=13000.
        while (!stop.forceExitDue(now())) {
            try {
                Thread.sleep(BACKSTOP_CHECK_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        log("stopping: still running " + stop.graceMillis() + " ms after the request, forcing exit");
        if (cleanUpLock.tryLock()) cleanUp();
        // halt skips shutdown hooks, so the explicit cleanUp just before it, run unless another
        // thread is inside cleanUp, is the last point at which the display is released and the
        // state file deleted.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Releases in a fixed order: socket, then display, then state file. A failed display release
     * is only logged, so the file is still deleted.
     */
    private void cleanUp() {
        cleanUpLock.lock();
        try {
            closeQuietly(server);
            try {
                display.release();
            } catch (RuntimeException e) {
                log("releasing the display failed: " + e);
            }
            state.delete();
        } finally {
            cleanUpLock.unlock();
        }
    }

    private static void reply(Writer writer, String line) throws IOException {
        writer.write(line + "\n");
        writer.flush();
    }

    private static void closeQuietly(LocalServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private static void log(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
