package com.drabefen.manager.config;

/**
 * The kind of device the app runs on, set once at start by the application.
 */
public class DevicePlatform {

    public enum Platform {
        TV,
        A3
    }

    private static volatile Platform platform = Platform.TV;

    private DevicePlatform() {
    }

    public static void setPlatform(Platform value) {
        if (value != null) {
            platform = value;
        }
    }

    /**
     * The platform's name, e.g. "TV" or "A3".
     */
    public static String getPlatformName() {
        return platform.name();
    }

    /**
     * True on TVs, the A3 box included.
     */
    public static boolean isTVDevice() {
        return platform == Platform.TV || platform == Platform.A3;
    }
}
