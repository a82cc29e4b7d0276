/*
 * Chooses a role from the parsed arguments and turns the outcome into the process exit code. Bad
 * arguments give 2; server mode gives ControlServer.run's result; client mode gives 0 or 1 from a
 * single request and reply. The client speaks the same one-line protocol that ControlServer reads,
 * and it succeeds only when the reply is exactly the ok string.
 */
package com.dalvaro.andcode.agentdisplay;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Entry point: forwards client calls to the resident helper, or becomes the helper itself. */
public final class Main {
    static final String SOCKET_NAME = "andcode-agent-display";
    /**
     * StateFile writes state.json into this directory, which reuses the socket name as its folder
     * name.
     */
    static final String STATE_DIRECTORY = "/data/local/tmp/" + SOCKET_NAME;
    static final int VERSION = 1;

    /**
     * Bounds the wait for a reply; a wait that expires ends as an IOException and exit code 1.
     */
    private static final int CLIENT_TIMEOUT_MILLIS = 5000;

    private Main() {}

    public static void main(String[] args) {
        LaunchArgs launch;
        try {
            launch = LaunchArgs.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println("error " + e.getMessage());
            System.exit(2);
            return;
        }
        if (launch.mode == LaunchArgs.Mode.SERVER) {
            System.exit(ControlServer.run(launch, new File(STATE_DIRECTORY)));
        } else {
            System.exit(runClient(launch.clientCommand));
        }
    }

    private static int runClient(String command) {
        try (LocalSocket socket = new LocalSocket()) {
            // Uses the abstract namespace, matching the name LocalServerSocket binds. If no helper
            // is bound, connect throws, and the client prints "error" with the message and returns
            // 1.
            socket.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
            socket.setSoTimeout(CLIENT_TIMEOUT_MILLIS);
            Writer writer = new OutputStreamWriter(
                    socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(command + "\n");
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            String reply = reader.readLine();
            if (reply == null) {
                System.out.println("error no reply");
                return 1;
            }
            System.out.println(reply);
            // The reply is printed either way, but only an exact "ok" gives exit code 0; "error
            // unknown command" gives 1.
            return Command.REPLY_OK.equals(reply) ? 0 : 1;
        } catch (IOException e) {
            System.out.println("error " + e.getMessage());
            return 1;
        }
    }
}
