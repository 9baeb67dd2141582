/*
 * Runs background tasks on two executors built lazily: execute uses a small general pool, and
 * executeOnCoreExecutor uses a pool sized from the processor count. Each executor and its queue
 * are created on first use, torn down by destroy and rebuilt by the next submit. Synchronization
 * keeps creation, submission and teardown from interleaving. Threads come from
 * BackgroundThreadFactory, which names them and logs uncaught errors.
 */
package com.drabefen.manager.model;

import android.util.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static ThreadPoolManager mThreadPoolManager = null;
    private ThreadPoolExecutor coreExecutor;
    private ThreadPoolExecutor nonCoreExecutor;
    private BlockingQueue<Runnable> coreTaskQueue;
    private BlockingQueue<Runnable> nonCoreTaskQueue;

    private List<Future> coreRunningTaskList;
    private List<Future> nonCoreRunningTaskList;
    private ThreadPoolManager() {}
    /**
     * The holder class is loaded only on first access, so JVM class initialization creates the
     * instance lazily and exactly once.
     */
    public static ThreadPoolManager getInstance() {
        return ThreadPoolManager.ThreadPoolHolder.INSTANCE;
    }

    private static class ThreadPoolHolder {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }
    /**
     * shutdownNow interrupts running tasks and drops queued ones; the fields are then nulled so a
     * later submit builds a fresh executor rather than using a shut-down one.
     */
    public synchronized void destroy() {
        if (coreExecutor != null) {
            coreExecutor.shutdownNow();
            coreTaskQueue.clear();
            coreTaskQueue = null;
            coreExecutor = null;
        }
        if (nonCoreExecutor != null) {
            nonCoreExecutor.shutdownNow();
            nonCoreTaskQueue.clear();
            nonCoreTaskQueue = null;
            nonCoreExecutor = null;
        }
    }
    public synchronized void execute(Runnable runnable) {
        if (nonCoreExecutor == null) {
            nonCoreTaskQueue = new LinkedBlockingQueue<>();
            // Zero core threads and a zero keep-alive mean threads exist only while work is queued
            // and exit as soon as they go idle.
            nonCoreExecutor = new ThreadPoolExecutor(0,
                    4,
                    0L,
                    TimeUnit.SECONDS,
                    nonCoreTaskQueue,
                    new ThreadPoolManager.BackgroundThreadFactory(),
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }

        nonCoreExecutor.execute(runnable);
    }

    public synchronized void executeOnCoreExecutor(Runnable runnable) {
        if (coreExecutor == null) {
            // For example, an 8-core device gets 8 core threads and a maximum of 16.
            int initCount = Runtime.getRuntime().availableProcessors();
            coreTaskQueue = new LinkedBlockingQueue<>();
            coreExecutor = new ThreadPoolExecutor(initCount,
                    initCount*2,
                    0L,
                    TimeUnit.SECONDS,
                    coreTaskQueue,
                    new ThreadPoolManager.BackgroundThreadFactory(),
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }
        coreExecutor.execute(runnable);
    }

    /**
     * ThreadPoolExecutor.remove drops a task only while it is still waiting in the queue; a task
     * that is already running is not stopped.
     */
    public void remove(Runnable runnable) {
        if (nonCoreExecutor != null) {
            nonCoreExecutor.remove(runnable);
        }
    }

    public void removeFromCoreExecutor(Runnable runnable) {
        if (coreExecutor != null) {
            coreExecutor.remove(runnable);
        }
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private int counter = 0;

        private Thread.UncaughtExceptionHandler handler = (thread, ex) ->
                Log.e("ThreadPoolManager", thread.getName() + " encountered an error: " + ex.getMessage());

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // The counter belongs to this factory, and each new executor gets a new factory, so
            // numbering restarts at 1 after destroy.
            ++this.counter;
            thread.setName("HstPoolThread-" + this.counter);
            // 10 is Thread.MAX_PRIORITY.
            thread.setPriority(10);
            thread.setUncaughtExceptionHandler(this.handler);
            return thread;
        }
    }
}
