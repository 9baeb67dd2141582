package com.drabefen.manager.crash;

import android.content.Context;
import android.text.TextUtils;

import com.drabefen.manager.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the parts of a crash report out of a crash file (as CrashHandler writes it) and the
 * device.
 */
public class CrashInfo {

    /**
     * The description sent for a crash is cut to this many characters.
     */
    private static final int MAX_DESC_LENGTH = 8000;

    public String getUniqueId(Context context) {
        return DeviceUtils.getDeviceId(context);
    }

    /**
     * The crash time as "yyyy-MM-dd HH:mm:ss".
     */
    public String getCrashTime(long crashTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(crashTime));
    }

    /**
     * The exception's class name: the first line of the stack (or of the file when it has no
     * stack marker) up to its first colon.
     */
    public String getCrashAddress(File crashFile) {
        String stack = readStack(crashFile);
        for (String line : stack.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                int colon = trimmed.indexOf(':');
                return colon < 0 ? trimmed : trimmed.substring(0, colon);
            }
        }
        return "";
    }

    /**
     * The stack trace (or the whole file when it has no stack marker), cut to MAX_DESC_LENGTH.
     */
    public String getCrashDesc(File crashFile) {
        String stack = readStack(crashFile);
        return stack.length() > MAX_DESC_LENGTH ? stack.substring(0, MAX_DESC_LENGTH) : stack;
    }

    /**
     * Where CrashLogUpload puts the crash logs of this crash; "" without an upload directory.
     */
    public String getDownloadUrl(String ftpDir, long crashTime) {
        if (TextUtils.isEmpty(ftpDir)) {
            return "";
        }
        return CrashLogUpload.archiveUrl(ftpDir, crashTime);
    }

    private String readStack(File crashFile) {
        StringBuilder all = new StringBuilder();
        StringBuilder stack = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(crashFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (stack != null) {
                    stack.append(line).append('\n');
                } else if (CrashHandler.STACK_MARKER.equals(line)) {
                    stack = new StringBuilder();
                } else {
                    all.append(line).append('\n');
                }
                if ((stack != null ? stack.length() : all.length()) > MAX_DESC_LENGTH) {
                    break;
                }
            }
        } catch (IOException e) {
            return "";
        }
        return (stack != null ? stack : all).toString().trim();
    }
}
