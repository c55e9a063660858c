/*
 * Persists a list of cookie strings through FileUtils, using a file named "persistent" whose path
 * is relative to the working directory. I/O failures are printed and swallowed rather than thrown,
 * and restore returns an empty list when reading fails. clean deletes the file.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class SaveToFileStrategy implements ISaveStrategy {

    private static final String FILE_NAME = "persistent";

    @Override
    public void save(List<String> cookies) {

        // A null list is rejected with IllegalStateException before any file access.
        if (cookies == null) {
            throw new IllegalStateException("cookie list can't be null");
        }

        try {
            FileUtils.writeListToFile(cookies, FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> restore(){

        // Stays the immutable empty list when reading throws.
        List<String> result = Collections.emptyList();

        try {
            result = FileUtils.readListFromFile(FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void clean() {
        File cookieFile = new File(FILE_NAME);
        // The boolean result of delete is ignored, so a missing file is not treated as an error.
        cookieFile.delete();
    }
}
