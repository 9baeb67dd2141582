/*
 * Keeps a process-wide stack of weak references to activities, pushed by addActivity and removed
 * by removeActivity, with the newest at the top. Lookups skip references whose activity has been
 * collected, and the kill and finish methods call finish() on matching activities and drop their
 * entries. The stack is created only by the first addActivity, so earlier calls to stackSize,
 * getActivityByClass or getTopActivity throw, while the methods wrapped in try/catch just log or
 * return false.
 */
package com.drabefen.manager.application;

import android.app.Activity;
import android.util.Log;

import com.drabefen.log.Logger;
import com.drabefen.manager.util.UiHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Stack;

public class ActivityManager {
    private static final String TAG = "ActivityManager";

    private static ActivityManager instance;

    private Stack<WeakReference<Activity>> myActivityStack;

    private ActivityManager() {

    }

    public static ActivityManager getInstance() {
        if (null == instance) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void addActivity(WeakReference<Activity> activityRef) {
        if (activityRef == null) {
            return;
        }
        if (myActivityStack == null) {
            myActivityStack = new Stack<WeakReference<Activity>>();
        }
        myActivityStack.add(activityRef);
        Log.i(TAG, "addActivity() "+activityRef.toString());
    }

    /**
     * Stack.remove matches by equals, which for WeakReference is identity, so the exact reference
     * object given to addActivity must be passed; the log line also needs the reference and its
     * activity to be non-null.
     */
    public void removeActivity(WeakReference<Activity> activityRef) {
        Log.i(TAG, "removeActivity() "+activityRef.get().getClass().getSimpleName());
        // 清理列表
        if (myActivityStack != null) {
            myActivityStack.remove(activityRef);
        }
    }

    public Activity getActivityByClass(Class<?> cls) {
        for (WeakReference<Activity> activityRef : myActivityStack) {
            Activity activity = activityRef.get();
            if (activity != null && activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 是否存在已经启动的页面
     *
     * @return
     */
    public boolean hasActiveActivity() {
        try {
            if (!myActivityStack.listIterator().hasNext()) {
                return false;
            }
            Iterator<WeakReference<Activity>> iterator = myActivityStack.listIterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next().get();
                if (UiHelper.isActivityActive(activity))
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void finishAllActivityAndExit() {
        finishAllActivity();
        System.exit(0);
    }

    /**
     * Finishes every live activity and removes every entry, cleared ones included, so the stack
     * ends empty unless an exception stops the loop.
     */
    public void finishAllActivity() {
        try {
            ListIterator<WeakReference<Activity>> iterator = myActivityStack.listIterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next().get();
                if (activity != null) {
                    activity.finish();
                }
                iterator.remove();
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * Matches by class name rather than instance, scanning from the oldest entry, so it finishes
     * the oldest activity of that class; cleared entries met on the way are removed, and a null
     * argument is caught and logged.
     */
    public void killActivity(Activity activity) {
        try {
            for (Iterator<WeakReference<Activity>> iterator = myActivityStack.iterator(); iterator.hasNext(); ) {
                Activity sTempActivity = iterator.next().get();
                if (sTempActivity == null) {
                    iterator.remove();
                    continue;
                }
                if (sTempActivity.getClass().getName().equals(activity.getClass().getName())) {
                    iterator.remove();
                    sTempActivity.finish();
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    // 只留下某一个页面
    public void killAllActivityExceptOne(Class cls) {
        try {
            // i stays at 0 until the break, because each removal shifts the list down and i--
            // undoes the increment; for [A, B, C, B] with cls C it finishes A and B, stops at C
            // and leaves [C, B].
            for (int i = 0; i < myActivityStack.size(); i++) {
                Activity sTempActivity = myActivityStack.get(i).get();
                if (sTempActivity == null) {
                    myActivityStack.remove(i--);
                    continue;
                }
                if (sTempActivity.getClass().equals(cls)) {
                    break;
                }
                if (myActivityStack.get(i) != null) {
                    killActivity(sTempActivity);
                    i--;
                }
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    // 获取当前显示页面
    public Activity getTopActivity() {
        // An empty stack is logged and yields null, as does a collected top reference.
        Activity activity = null;
        try {
            activity = myActivityStack.lastElement().get();
        } catch (NoSuchElementException e) {
            Logger.error(TAG, e.getMessage());
        }
        if (activity == null) {
            return null;
        }
        return myActivityStack.lastElement().get();
    }

    public void killTopActivity() {
        try {
            // Since killActivity matches by class name, this finishes the oldest instance of the
            // top activity's class: with [X1, Y, X2] it finishes X1, not X2.
            killActivity(myActivityStack.lastElement().get());
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    public int stackSize() {
        return myActivityStack.size();
    }

}
