// Stand-in for the user writing with the smart pen paired to the TV: `pen X,Y X,Y ...` puts the pen
// down at the first point, moves it through the others and lifts it at the last (x, y in the pen's
// writing area); the simulated pen of the pen service sends each as its point frame.
package com.drabefen.host;

import android.app.Service;

import cn.renrador.pen.service.PenService;
import cn.renrador.pen.service.device.SimulatedPen;

import java.io.PrintStream;
import java.util.List;

final class PenCommands {
    private static final int DOWN = 17;
    private static final int UP = 0;

    private PenCommands() {
    }

    static void pen(List<Service> services, String line, PrintStream out) {
        String[] words = line.trim().split("\\s+");
        int[][] points = new int[words.length - 1][];
        try {
            for (int i = 1; i < words.length; i++) {
                String[] xy = words[i].split(",");
                points[i - 1] = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            }
        } catch (RuntimeException e) {
            points = new int[0][];
        }
        if (points.length == 0) {
            out.println("usage: pen X,Y X,Y ...");
            return;
        }
        SimulatedPen pen = null;
        for (Service service : services) {
            if (service instanceof PenService) {
                pen = ((PenService) service).getPen();
            }
        }
        if (pen == null) {
            out.println("pen: no pen connected");
            return;
        }
        for (int[] p : points) {
            pen.point(p[0], p[1], DOWN);
        }
        int[] last = points[points.length - 1];
        pen.point(last[0], last[1], UP);
    }
}
