package com.drabefen.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes records, from the given level up, as lines to logDir/cacheFileName. When the cache file
 * would grow past sizeLimit bytes it is renamed to completedFileName (replacing the previous one)
 * and a new cache file is started, so at most about twice sizeLimit is kept on disk.
 */
public class FileAppender implements Appender {

    /**
     * Where and how much to log. encryptLevel 0 writes plain text, the only mode there is.
     */
    public static class Config {
        public String logDir;
        public String completedFileName;
        public String cacheFileName;
        public long sizeLimit;
        public int encryptLevel;
    }

    private static final String LEVEL_LETTERS = "??VDIWEA";

    private final int level;
    private final Config config;
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;
    private long cacheSize;

    public FileAppender(int level, Config config) {
        this.level = level;
        this.config = config;
    }

    @Override
    public synchronized void append(int level, String tag, String msg) {
        if (level < this.level || config == null || config.logDir == null) {
            return;
        }
        char letter = level >= 0 && level < LEVEL_LETTERS.length() ? LEVEL_LETTERS.charAt(level) : '?';
        String line = timeFormat.format(new Date()) + " " + letter + "/" + tag + ": " + msg + "\n";
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        try {
            if (writer == null) {
                open();
            }
            if (config.sizeLimit > 0 && cacheSize > 0 && cacheSize + bytes.length > config.sizeLimit) {
                roll();
            }
            writer.write(line);
            writer.flush();
            cacheSize += bytes.length;
        } catch (IOException e) {
            // The disk is unavailable; the record is dropped and the file reopened next time.
            closeQuietly();
        }
    }

    private void open() throws IOException {
        File dir = new File(config.logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File cache = new File(dir, config.cacheFileName);
        cacheSize = cache.length();
        writer = new OutputStreamWriter(new FileOutputStream(cache, true), StandardCharsets.UTF_8);
    }

    private void roll() throws IOException {
        closeQuietly();
        File dir = new File(config.logDir);
        File cache = new File(dir, config.cacheFileName);
        File completed = new File(dir, config.completedFileName);
        if (completed.exists()) {
            completed.delete();
        }
        if (!cache.renameTo(completed)) {
            cache.delete();
        }
        open();
    }

    private void closeQuietly() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
