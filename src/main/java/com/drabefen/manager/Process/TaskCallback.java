package com.drabefen.manager.Process;

/**
 * Receives what a ProcessTask reports: its completion, an error, or progress.
 */
public interface TaskCallback {

    void onComplete(ProcessTask task, String message, Object... args);

    void onError(ProcessTask task, String message);

    void onProgress(ProcessTask task, String message, Object... args);
}
