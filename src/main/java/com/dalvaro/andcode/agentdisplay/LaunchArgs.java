/*
 * Turns the process arguments into an immutable description of one of two modes. Anything
 * malformed throws IllegalArgumentException with the usage text, which Main prints before exiting
 * with code 2. Server mode carries a validated display size and density, client mode carries the
 * command text, and the other mode's fields are zero or empty.
 */
package com.dalvaro.andcode.agentdisplay;

import java.util.Arrays;

/** Parses the helper's command line: "server <width> <height> <densityDpi>" or "client <command>". */
final class LaunchArgs {
    /**
     * The bounds are inclusive: width and height must lie in 200..4096, density in 72..640.
     */
    static final int MIN_SIZE = 200;
    static final int MAX_SIZE = 4096;
    static final int MIN_DPI = 72;
    static final int MAX_DPI = 640;

    enum Mode { SERVER, CLIENT }

    final Mode mode;
    final int width;
    final int height;
    final int densityDpi;
    final String clientCommand;

    private LaunchArgs(Mode mode, int width, int height, int densityDpi, String clientCommand) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.clientCommand = clientCommand;
    }

    static LaunchArgs parse(String[] args) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException(usage());
        }
        // The mode word is case-sensitive, so "Server" is rejected as an unknown mode.
        switch (args[0]) {
            case "server" : return parseServer(args);
            case "client" : return parseClient(args);
            default : throw new IllegalArgumentException(
                    "unknown mode '" + args[0] + "'. " + usage());
        }
    }

    private static LaunchArgs parseServer(String[] args) {
        // Exactly three values must follow the mode word; extra values are refused, not ignored.
        if (args.length != 4) {
            throw new IllegalArgumentException("server needs <width> <height> <densityDpi>. " + usage());
        }
        int width = parseInRange("width", args[1], MIN_SIZE, MAX_SIZE);
        int height = parseInRange("height", args[2], MIN_SIZE, MAX_SIZE);
        int densityDpi = parseInRange("densityDpi", args[3], MIN_DPI, MAX_DPI);
        return new LaunchArgs(Mode.SERVER, width, height, densityDpi, "");
    }

    private static LaunchArgs parseClient(String[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("client needs a command. " + usage());
        }
        // The remaining arguments are rejoined with single spaces. So "client stop now" sends
        // "stop now", which the server answers as unknown, and arguments made only of spaces leave
        // an empty command, which is refused.
        String command = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        if (command.isEmpty()) {
            throw new IllegalArgumentException("client needs a command. " + usage());
        }
        return new LaunchArgs(Mode.CLIENT, 0, 0, 0, command);
    }

    private static int parseInRange(String name, String value, int min, int max) {
        int parsed;
        try {
            // parseInt accepts a leading sign, so "-5" parses here and is then rejected by the
            // range check, while "12px" fails here.
            parsed = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    name + " must be a whole number, got '" + value + "'. " + usage());
        }
        // For example, a width of "199" fails with "width must be between 200 and 4096, got 199"
        // and the usage.
        if (parsed < min || parsed > max) {
            throw new IllegalArgumentException(
                    name + " must be between " + min + " and " + max + ", got " + parsed + ". " + usage());
        }
        return parsed;
    }

    static String usage() {
        return "usage: Main server <width> <height> <densityDpi> | Main client <command>";
    }
}
