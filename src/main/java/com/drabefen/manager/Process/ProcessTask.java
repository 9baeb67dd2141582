/*
 * One step of the controller's graph, moving from WAIT to DOING and then to SUCCESS, FAIL or
 * ERROR. run starts it only when its predecessors allow, then either finishes at once from
 * task()'s boolean or, when isInterrupt is set, stays DOING until complete is called, reporting
 * through taskCallback either way.
 */
package com.drabefen.manager.Process;

import java.util.ArrayList;

public abstract class ProcessTask {

    public static final int WAIT = 1;
    public static final int DOING = 2;
    public static final int SUCCESS = 3;
    public static final int FAIL = 4;
    public static final int ERROR = 5;


    private int state = WAIT;

    /**
     * isSuccessDoNext
     * must 成功 才能 执行下一个
     */
    protected boolean mustSuccess = true;

    /**
     * When true, run ignores task()'s return value and only complete can finish the task; the
     * no-argument constructor sets both flags true.
     */
    protected boolean isInterrupt = true;

    protected ArrayList<ProcessTask> preProcessTasks = new ArrayList<>();
    protected ArrayList<ProcessTask> nextProcessTasks = new ArrayList<>();

    protected TaskCallback taskCallback = null;

    public ProcessTask() {
        this(true, true);
    }


    public ProcessTask(boolean mustSuccess, boolean isInterrupt) {
        this.mustSuccess = mustSuccess;
        this.isInterrupt = isInterrupt;
    }

    protected abstract boolean task(Object... args);

    /**
     * 用于在中断任务中调用完成
     */
    public void complete(boolean result, String message, Object... args) {
        // Ignored unless this is an interrupt task currently DOING, so a repeated call, or one
        // made before run, reports nothing.
        if (isInterrupt && state == DOING) {
            state = result ? SUCCESS : FAIL;
            taskCallback.onComplete(this, message, args);
        }
    }

    /**
     * Sets ERROR from any state and reports only through onError, so the controller runs no
     * successors after it.
     */
    public void error(String message) {
        state = ERROR;
        taskCallback.onError(this, message);
    }

    public int getState() {
        return state;
    }

    public TaskCallback getTaskCallback() {
        return taskCallback;
    }

    public void progress(String message, Object... args) {
        if (state == DOING) {
            if (taskCallback != null) {
                taskCallback.onProgress(this, message, args);
            }
        }
    }

    /**
     * 检查前一个任务状态
     * 根据前一个任务状态
     * 检查是否满足执行条件
     * 满足则执行自身任务
     */
    public void run(Object... args) {
        for (ProcessTask processTask : preProcessTasks) {
            // Each predecessor must be SUCCESS, or FAIL when this task's mustSuccess is false;
            // WAIT, DOING or ERROR always blocks, and a task with no predecessors always runs.
            if (processTask.getState() != SUCCESS && (processTask.getState() != FAIL || mustSuccess)) {
                return;
            }
        }

        state = DOING;
        boolean b = task(args);
        if (isInterrupt) {
            return;
        }

        state = b ? SUCCESS : FAIL;
        taskCallback.onComplete(this, new String());
    }

}
