// Stand-in for the TV's flash, which keeps an app's data (shared preferences, files, databases)
// between runs: with -Dhost.data=DIR the app's data folder is copied back from DIR before the
// Application is created, and copied to DIR when the session ends.
package com.drabefen.host;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

final class SavedData {

    private SavedData() {
    }

    private static Path kept() {
        String folder = System.getProperty("host.data");
        return folder == null || folder.isEmpty() ? null : new File(folder).toPath().toAbsolutePath();
    }

    /**
     * Puts the kept data in place of the app's data folder, which the Application's creation then
     * takes as it is (Robolectric names it after the app's package, in its temporary folder).
     */
    static void restore() throws IOException {
        String packageName = com.drabefen.fmctv.R.class.getPackage().getName();
        Path from = kept();
        if (from == null || !Files.isDirectory(from)) {
            return;
        }
        copy(from, RuntimeEnvironment.getTempDirectory().createIfNotExists(packageName + "-dataDir"));
    }

    /** Keeps the app's data folder, once its pending preference writes are done. */
    static void save(Application app) throws IOException {
        Path to = kept();
        if (to == null) {
            return;
        }
        android.app.QueuedWork.waitToFinish();
        if (Files.isDirectory(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(to)).forEach(p -> p.toFile().delete());
            }
        }
        copy(app.getDataDir().toPath(), to);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
