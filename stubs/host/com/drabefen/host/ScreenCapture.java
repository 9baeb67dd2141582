// Stand-in for the system's screen capture: the consent's projection token, and, while a projection
// runs, the compositor's part: it draws the top window into the surface of each capture display
// (ImageReader's surface under Robolectric) and hands that frame's pixels out as the image's plane.
// The two shadows are registered in robolectric.properties.
package com.drabefen.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.drabefen.engine.ShareEngine;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCapture {

    private static final List<VirtualDisplay> displays = new ArrayList<>();
    /** The frame last drawn into each capture surface. */
    private static final Map<Surface, Bitmap> frames = new WeakHashMap<>();

    private ScreenCapture() {
    }

    /**
     * The consent's result: the user allowed the capture; the token gives one projection, valid
     * until stopped.
     */
    public static Intent consent() {
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
    }

    private static IBinder projectionToken() {
        Binder token = new Binder();
        boolean[] started = {false};
        boolean[] stopped = {false};
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(ScreenCapture.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "start":
                            if (started[0]) {
                                throw new SecurityException("this consent's projection was already taken");
                            }
                            started[0] = true;
                            return null;
                        case "stop":
                            stopped[0] = true;
                            return null;
                        case "isValid":
                        case "canProjectVideo":
                            return !stopped[0];
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "screen capture " + token;
                        default:
                            Class<?> type = method.getReturnType();
                            // Any other projection call does nothing in this stub and answers
                            // false, 0 or null, while the system's projection service carries such
                            // calls out.
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return token;
    }

    /**
     * One frame of the screen for each running capture display: window, scaled to the display,
     * drawn into the display's surface and posted.
     */
    public static synchronized void drawFrames(View window) {
        displays.removeIf(display -> !display.getDisplay().isValid());
        if (window == null || window.getWidth() <= 0 || window.getHeight() <= 0) {
            return;
        }
        for (VirtualDisplay display : displays) {
            Surface surface = display.getSurface();
            if (surface == null) {
                continue;
            }
            Point size = new Point();
            display.getDisplay().getRealSize(size);
            Bitmap frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = surface.lockCanvas(null);
            canvas.setBitmap(frame);
            canvas.save();
            canvas.scale(size.x / (float) window.getWidth(), size.y / (float) window.getHeight());
            window.draw(canvas);
            canvas.restore();
            frames.put(surface, frame);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /** The host's line while the engine sends this screen to the room. */
    static String status() {
        ShareEngine.Host host = ShareEngine.host();
        return host == null ? null : "engine: the room gets this TV's screen, " + host.width + "x" + host.height
                + ", frames " + host.frames;
    }

    /** The system keeps each virtual display the app creates. */
    @Implements(VirtualDisplay.class)
    public static class ShadowCaptureDisplay {
        @RealObject
        private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token,
                Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display),
                    ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
            synchronized (ScreenCapture.class) {
                displays.add(real);
            }
        }

        @Resetter
        public static void reset() {
            synchronized (ScreenCapture.class) {
                displays.clear();
                frames.clear();
            }
        }
    }

    /** An acquired image's plane holds the RGBA pixels of the frame drawn into its reader's surface. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowCaptureImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int readerFormat, long readerUsage) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Bitmap frame;
            synchronized (ScreenCapture.class) {
                frame = frames.get(reader.getSurface());
            }
            int width = reader.getWidth();
            int height = reader.getHeight();
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            if (frame != null) {
                int[] row = new int[width];
                for (int y = 0; y < Math.min(height, frame.getHeight()); y++) {
                    frame.getPixels(row, 0, width, 0, y, Math.min(width, frame.getWidth()), 1);
                    for (int argb : row) {
                        pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                    }
                }
                pixels.rewind();
            }
            Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, count);
            // Each plane gets the same RGBA buffer, with pixel stride 4 and row stride width times
            // 4, whatever the reader's format; a real ImageReader for a multi-plane format such as
            // YUV_420_888 gives each plane its own data and strides.
            for (int i = 0; i < count; i++) {
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, width * 4),
                        ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, pixels)));
            }
            return planes;
        }
    }
}
