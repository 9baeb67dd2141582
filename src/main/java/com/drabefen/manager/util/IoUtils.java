/*
 * Stores and loads single objects in files with Java serialization, and closes streams quietly.
 * readObject and writeObject turn I/O, missing-class and runtime failures into null or false. Both
 * close their stream through closeIo in a finally block.
 */
package com.drabefen.manager.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java-serialization file storage and quiet closing.
 */
public class IoUtils {

    private IoUtils() {
    }

    /**
     * The object serialized in the file, or null when it is missing or unreadable.
     */
    public static Object readObject(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // The object comes back untyped; its type is whatever was written.
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        } finally {
            closeIo(in);
        }
    }

    /**
     * Serializes the object into the file, creating its directory; returns false on failure.
     */
    public static boolean writeObject(Object object, File file) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if it fails, the FileOutputStream below throws
            // and the method returns false.
            parent.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            closeIo(out);
        }
    }

    public static void closeIo(Closeable closeable) {
        // Null is accepted, so a finally block can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            // A failure on close is ignored.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
