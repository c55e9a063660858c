/*
 * Parses the text once into integer parts. compareTo, equals and hashCode all work on those parts,
 * while toString gives back the text exactly as it was passed in, null included.
 */
package com.gallavio.util;

/**
 * A dotted version number ("13.1.0"), compared part by part as numbers. Missing parts count as 0.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;
    private final String text;

    public Version(String version) {
        this.text = version;
        String[] tokens = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // Keeps only the leading digits of a part, so "2-beta" gives 2 and "rc1" gives 0
            // below.
            String digits = tokens[i].replaceAll("[^0-9].*$", "");
            parts[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        // Runs to the longer length and pads the shorter one with zeros. For "1.2" against
        // "1.2.1", index 2 compares 0 with 1 and returns -1.
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int h = 0;
        int last = parts.length;
        // Drops trailing zero parts so that "1.0" and "1", which compareTo finds equal, get the
        // same hash.
        while (last > 0 && parts[last - 1] == 0) {
            last--;
        }
        for (int i = 0; i < last; i++) {
            h = h * 31 + parts[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return text;
    }
}
