/*
 * Checks Command.parse: the whole line is trimmed, the name ends at the first space, and a known
 * kind needs exactly lower-case ping or stop with no argument.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandTest {
    @Test
    public void trimsAndSplitsAtTheFirstSpace() {
        Command command = Command.parse(" ping  now ");
        assertEquals("ping", command.name);
        assertEquals("now", command.argument);
        assertEquals(Command.Kind.PING, Command.parse("  ping ").kind);
        assertEquals(Command.Kind.STOP, Command.parse("stop").kind);
    }

    @Test
    public void argumentsOtherCaseAndEndOfStreamAreUnknown() {
        // With an argument, a known name is not taken as its kind, so "stop now" gives UNKNOWN.
        assertEquals(Command.Kind.UNKNOWN, Command.parse("stop now").kind);
        assertEquals(Command.Kind.UNKNOWN, Command.parse("PING").kind);
        assertEquals(Command.Kind.UNKNOWN, Command.parse("hello").kind);
        assertEquals(Command.Kind.UNKNOWN, Command.parse(null).kind);
    }
}
