/*
 * Saves and loads a list of strings as a UTF-8 text file, one entry per line, so a list written by
 * one method reads back with the other. An entry that contains a line break reads back as several
 * entries.
 */
package com.gallavio.sapi.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Writes one entry per line, in UTF-8, replacing the file.
     */
    public static void writeListToFile(List<String> list, String fileName) throws IOException {
        // newLine writes the platform line separator, and readLine accepts \n, \r or \r\n, so the
        // reader handles either ending.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
            for (String line : list) {
                writer.write(line);
                writer.newLine();
            }
        }
    }

    public static List<String> readListFromFile(String fileName) throws IOException {
        List<String> result = new ArrayList<>();
        // A missing file makes the stream constructor throw FileNotFoundException; an empty file
        // gives an empty list.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        }
        return result;
    }
}
