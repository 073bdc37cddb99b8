package org.glassfish.avatar.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.glassfish.avatar.archive.ModuleFile;

/**
 * A reusable scratch buffer for copying files; one instance serves a single thread.
 */
public class Buffer {

    private final byte[] bytes = new byte[64 * 1024];

    /**
     * The whole file as UTF-8 text.
     */
    public static String readString(ModuleFile file) throws IOException {
        try (InputStream in = file.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Appends what is left of in to out; neither stream is closed.
     */
    public void copy(InputStream in, OutputStream out) throws IOException {
        for (int n = in.read(bytes); n >= 0; n = in.read(bytes)) {
            out.write(bytes, 0, n);
        }
    }

    public void copy(File in, File out) throws IOException {
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            copy(is, os);
        }
    }
}
