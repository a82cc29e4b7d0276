/*
 * Checks that StateFile creates its missing directory on first write and leaves no .tmp file after
 * writing. It also checks that delete removes a stray .tmp as well, leaving the directory empty.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StateFileTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesThroughATemporaryFileAndDeleteLeavesNone() throws Exception {
        // Three directory levels that do not exist yet.
        File directory = new File(folder.getRoot(), "made/on/first/use");
        StateFile state = new StateFile(directory);
        File leftover = new File(directory, StateFile.NAME + ".tmp");
        state.write(StateFile.toJson(5, 1234, 1));
        assertEquals("{\"displayId\":5,\"pid\":1234,\"version\":1}",
                Files.readString(new File(directory, StateFile.NAME).toPath()));
        assertFalse(leftover.exists());
        // A half-written .tmp left behind must go along with the state file.
        Files.writeString(leftover.toPath(), "{");
        state.delete();
        assertEquals(0, directory.list().length);
    }
}
