/*
 * Stand-in for the Gallavio server: reads multipart/form-data bodies (file part plus an optional
 * JSON metadata part) as well as plain bodies.
 */
package com.gallavio.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Multipart {
    static final class Part {
        String name;
        String filename;
        String type;
        byte[] bytes;
    }

    /** The parts of a multipart body, or null when the request is not multipart. */
    static List<Part> parts(Req r) {
        String ct = r.header("Content-Type");
        if (ct == null || !ct.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        int b = ct.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(r.body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < r.body.length && r.body[start] == '-' && r.body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(r.body, sep, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            Part p = new Part();
            for (String h : new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = attr(h, "name");
                    p.filename = attr(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.type = h.substring(13).trim();
                }
            }
            p.bytes = Arrays.copyOfRange(r.body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String attr(String header, String name) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            if (t.startsWith(name + "=")) {
                return t.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    /** The uploaded file: the multipart part with a filename (else the last part), or the whole body. */
    static byte[] fileOrBody(Req r) {
        List<Part> parts = parts(r);
        if (parts == null) {
            return r.body;
        }
        Part file = null;
        for (Part p : parts) {
            if (p.filename != null || file == null) {
                file = p;
            }
        }
        return file == null ? new byte[0] : file.bytes;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
