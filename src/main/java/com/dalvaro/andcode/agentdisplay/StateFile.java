/*
 * Publishes the running helper's display id, pid and version as a small JSON object, and removes
 * it on shutdown. write goes through a temporary file and a rename, so a reader finds either the
 * complete object or no file.
 */
package com.dalvaro.andcode.agentdisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** state.json holds only displayId, pid, and version. Nothing about callers is recorded. */
final class StateFile {
    static final String NAME = "state.json";

    private final File directory;

    StateFile(File directory) {
        this.directory = directory;
    }

    static String toJson(int displayId, int pid, int version) {
        // For example, toJson(5, 1234, 1) gives {"displayId":5,"pid":1234,"version":1}.
        return "{\"displayId\":" + displayId
                + ",\"pid\":" + pid
                + ",\"version\":" + version + "}";
    }

    void write(String json) throws IOException {
        // Creates the directory on first use, and fails only if it is missing and cannot be made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        File temporary = new File(directory, NAME + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
            // Syncs to storage before the rename, so the renamed file does not hold partial
            // content.
            output.getFD().sync();
        }
        if (!temporary.renameTo(new File(directory, NAME))) {
            throw new IOException("cannot rename " + temporary + " to " + NAME);
        }
    }

    void delete() {
        // Delete results are ignored, so a missing file is not an error; a leftover temporary file
        // is removed too.
        new File(directory, NAME).delete();
        new File(directory, NAME + ".tmp").delete();
    }
}
