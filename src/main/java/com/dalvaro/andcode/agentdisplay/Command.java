/*
 * Parses one protocol line into a kind plus its raw name and argument; ControlServer switches on
 * the kind and answers with one of the two reply strings.
 */
package com.dalvaro.andcode.agentdisplay;

/** One line of the control protocol, sent by a client over the abstract socket. */
final class Command {
    static final String REPLY_OK = "ok";
    static final String REPLY_UNKNOWN = "error unknown command";
    enum Kind { PING, STOP, UNKNOWN }

    final Kind kind;
    final String name;
    final String argument;

    private Command(Kind kind, String name, String argument) {
        this.kind = kind;
        this.name = name;
        this.argument = argument;
    }

    /**
     * Trims the line, then splits it at the first space. For example, " ping  now " gives name
     * "ping" and argument "now". A null line, which readLine returns at end of stream, becomes the
     * empty name and so UNKNOWN.
     */
    static Command parse(String line) {
        String stripped = line == null ? "" : line.trim();
        int separator = stripped.indexOf(' ');
        String name = separator < 0 ? stripped : stripped.substring(0, separator);
        String argument = separator < 0 ? "" : stripped.substring(separator + 1).trim();
        return new Command(kindOf(name, argument), name, argument);
    }

    private static Kind kindOf(String name, String argument) {
        // Any argument makes the command UNKNOWN, so "stop now" is refused; names are matched
        // case-sensitively.
        if (!argument.isEmpty()) return Kind.UNKNOWN;
        switch (name) {
            case "ping" : return Kind.PING;
            case "stop" : return Kind.STOP;
            default : return Kind.UNKNOWN;
        }
    }
}
