package com.jalvibex.library.util;

import java.io.File;
import java.io.IOException;

public class FileHelper {
    /**
     * Creates an empty file.
     *
     * @param makeParents also create the missing parent folders
     * @return true if the file was created
     */
    public static boolean createFile(File file, boolean makeParents) throws IOException {
        if (makeParents && file.getParentFile() != null) {
            // The result of mkdirs is ignored. If the parent still can't be made, createNewFile
            // throws IOException.
            file.getParentFile().mkdirs();
        }
        // Returns false when the file already exists, and the existing file isn't emptied.
        return file.createNewFile();
    }

    /** Deletes the file; true if it is gone. */
    public static boolean delete(File file) {
        // A file that is already missing counts as deleted. A null file returns false.
        return file != null && (file.delete() || !file.exists());
    }

    private FileHelper() {
    }
}
