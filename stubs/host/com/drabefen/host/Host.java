// Stand-in for the device that runs the app: the Android system (process start,
// activity stack, window manager), the TV screen and the remote control.
// Main runs HostSession under Robolectric; HostSession reads commands from standard input.
package com.drabefen.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Host {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(HostSession.class));
        for (Failure failure : result.getFailures()) {
            System.out.flush();
            System.err.println("host failed: " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
