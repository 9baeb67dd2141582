/*
 * Runs a graph of named ProcessTask steps and reports their outcomes to a ProcessCallback. Tasks
 * are registered with add and joined with link into predecessor and successor lists. start runs
 * the built-in beginTask, and whatever is linked from it follows. As TaskCallback of every added
 * task, the controller finds a finished task's name by scanning the map, reports it, then runs
 * each successor, which checks its own predecessors before starting. Tasks not reachable from
 * beginTask never run.
 */
package com.drabefen.manager.Process;

import java.nio.charset.IllegalCharsetNameException;
import java.util.HashMap;
import java.util.Map;

public class ProcessController implements TaskCallback {

    public static final String BEGIN_TASK = "beginTask";

    Map<String, ProcessTask> processTaskMap = new HashMap<>();

    ProcessCallback processCallback = null;

    /**
     * Not registered through add, so its task() sets taskCallback itself; run then calls
     * onComplete on it, which would throw if it were still null. With isInterrupt false it
     * finishes at once as SUCCESS.
     */
    ProcessTask beginTask = new ProcessTask(false, false) {
        @Override
        public boolean task(Object... args) {
            taskCallback = ProcessController.this;
            return true;
        }
    };

    public ProcessController() {
        processTaskMap.put(BEGIN_TASK, beginTask);
    }

    /**
     * Finds the task's name by equals over all map entries; an unregistered task or a missing
     * ProcessCallback produces no report. SUCCESS goes to onSuccess, FAIL and ERROR to onFail,
     * other states to neither.
     */
    private void callback(ProcessTask task, String message, Object... args) {
        if (processCallback == null) {
            return;
        }

        String process = null;
        for (String key : processTaskMap.keySet()) {
            if (processTaskMap.get(key).equals(task)) {
                process = key;
                break;
            }
        }

        if (process != null && processCallback != null) {
            if (task.getState() == ProcessTask.SUCCESS) {
                processCallback.onSuccess(process, task, message, args);
            }
            if (task.getState() == ProcessTask.FAIL || task.getState() == ProcessTask.ERROR) {
                processCallback.onFail(process, task, message);
            }
        }
    }

    /**
     * A duplicate name replaces the map entry, but links already made to the earlier task stay in
     * place.
     */
    public ProcessController add(String name, ProcessTask task) {
        if (BEGIN_TASK.equals(name)) {
            throw new IllegalCharsetNameException(BEGIN_TASK);
        }
        task.taskCallback = this;
        processTaskMap.put(name, task);
        return this;
    }

    /**
     * pre must already be registered; otherwise link throws after the task has already been added.
     */
    public ProcessController addAndLink(String name, ProcessTask task, String pre) {
        add(name, task);
        link(pre, name);
        return this;
    }

    public ProcessController link(String pre, String next) {
        ProcessTask preTask = processTaskMap.get(pre);
        ProcessTask nextTask = processTaskMap.get(next);
        if (preTask == null || nextTask == null) {
            throw new NullPointerException();
        }
        preTask.nextProcessTasks.add(nextTask);
        nextTask.preProcessTasks.add(preTask);
        return this;
    }

    @Override
    public void onComplete(ProcessTask task, String message, Object... args) {
        callback(task, message, args);
        // Only a FAIL of a mustSuccess task stops the chain here; each successor's run still
        // decides for itself. A join with predecessors A and B is run when A finishes but returns
        // while B is WAIT, and starts when B finishes.
        if (task.mustSuccess && task.getState() == ProcessTask.FAIL) {
            return;
        }
        for (ProcessTask processTask : task.nextProcessTasks) {
            processTask.run(args);
        }
    }

    @Override
    public void onError(ProcessTask task, String message) {
        callback(task, message);
    }

    @Override
    public void onProgress(ProcessTask task, String message, Object... args) {
        if (processCallback == null) {
            return;
        }

        String process = null;
        for (String key : processTaskMap.keySet()) {
            if (processTaskMap.get(key).equals(task)) {
                process = key;
                break;
            }
        }

        if (process != null && processCallback != null) {
            if (processCallback != null) {
                processCallback.onProgress(process, task, message, args);
            }
        }
    }


    /**
     * Call after all add and link calls; the array passed here is ignored by beginTask's task(),
     * and its successors are run with an empty argument array.
     */
    public void start(ProcessCallback processCallback) {
        this.processCallback = processCallback;
        beginTask.run(new Object[1]);
    }

    public interface ProcessCallback {
        void onSuccess(String process, ProcessTask ProcessTask, String message, Object... args);

        void onProgress(String process, ProcessTask task, String message, Object... args);

        void onFail(String process, ProcessTask ProcessTask, String message);
    }


}
