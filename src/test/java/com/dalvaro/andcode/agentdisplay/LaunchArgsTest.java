/*
 * Checks LaunchArgs.parse: server takes exactly three whole numbers within inclusive ranges, and
 * the mode word is case-sensitive. Client words are joined into one command. Each refusal is an
 * IllegalArgumentException whose message ends with the usage text.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchArgsTest {
    private static void assertRefused(String expectedStart, String... args) {
        // The message must start with the specific error and end with usage(), so the error always
        // comes before the usage text.
        String message = assertThrows(IllegalArgumentException.class, () -> LaunchArgs.parse(args)).getMessage();
        assertTrue(message, message.startsWith(expectedStart));
        assertTrue(message, message.endsWith(LaunchArgs.usage()));
    }

    @Test
    public void serverBoundsAreInclusive() {
        LaunchArgs smallest = LaunchArgs.parse(new String[] {"server", "200", "200", "72"});
        assertEquals(LaunchArgs.Mode.SERVER, smallest.mode);
        assertEquals(72, smallest.densityDpi);
        LaunchArgs largest = LaunchArgs.parse(new String[] {"server", "4096", "4096", "640"});
        assertEquals(4096, largest.width);
        assertEquals(4096, largest.height);
        // One past each bound is refused, and the message echoes the value: 199 below 200, 4097
        // above 4096, 641 above 640.
        assertRefused("width must be between 200 and 4096, got 199", "server", "199", "200", "72");
        assertRefused("height must be between 200 and 4096, got 4097", "server", "200", "4097", "72");
        assertRefused("densityDpi must be between 72 and 640, got 641", "server", "200", "200", "641");
    }

    @Test
    public void serverTakesExactlyThreeWholeNumbers() {
        // Both two numbers and four numbers are refused.
        assertRefused("server needs", "server", "1080", "1920");
        assertRefused("server needs", "server", "1080", "1920", "420", "1");
        assertRefused("width must be a whole number, got '12px'", "server", "12px", "1920", "420");
        assertRefused("densityDpi must be a whole number, got '4.5'", "server", "1080", "1920", "4.5");
        // -5 parses as a whole number, so it fails the range check rather than the number check.
        assertRefused("width must be between 200 and 4096, got -5", "server", "-5", "1920", "420");
    }

    @Test
    public void modeIsCaseSensitiveAndRequired() {
        // With no arguments at all, the message starts with the usage itself.
        assertRefused("usage:");
        assertRefused("unknown mode 'Server'", "Server", "1080", "1920", "420");
    }

    @Test
    public void clientWordsAreRejoinedAndBlankIsRefused() {
        LaunchArgs client = LaunchArgs.parse(new String[] {"client", "stop", "now"});
        assertEquals(LaunchArgs.Mode.CLIENT, client.mode);
        // The remaining words are joined with one space.
        assertEquals("stop now", client.clientCommand);
        assertRefused("client needs a command", "client");
        assertRefused("client needs a command", "client", " ", "  ");
    }
}
