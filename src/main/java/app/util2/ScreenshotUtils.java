/*
 * Captures the screen area under a widget into a Bitmap by reaching hidden window-manager capture
 * APIs through reflection. takeScreenShot picks the rectangle, preferring the host view's
 * "visualRegion" attribute over the view's global visible rect. screenShotByReflect remaps that
 * rectangle for display rotation, builds CaptureArgs and runs a synchronous capture, either of the
 * whole display or with excluded layers. It then turns the returned buffer into a bitmap and
 * rotates it back. takeScreenShot finally copies the result into a new bitmap, converting hardware
 * bitmaps to ARGB_8888, and recycles the capture.
 */
package app.util2;

import app.util.DeviceTypeHelper;
import app.util.Logger;
import app.util.ReflectUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

public class ScreenshotUtils {
    /**
     * Class objects needed for the reflective captureDisplay signatures; they are looked up on the
     * first capture and then reused.
     */
    private static Class<?> captureArgsClass;
    private static Class<?> screenCaptureListenerClass;

    /**
     * Rewrites sourceCrop in place and returns the rotation used; an Integer from the window
     * manager replaces the displayRotation argument. For rotation 1, with crop (100,200,300,500)
     * and width 2400, the crop becomes (200,2100,500,2300), so a 200x300 area turns into 300x200.
     * For rotation 3, with height 1080, the same crop becomes (580,100,880,300). Any other
     * rotation leaves the crop unchanged.
     */
    private static int adjustCropForRotation(Context context, Rect sourceCrop, Object windowManagerService, int displayRotation) {
        Object tempRotation = ReflectUtils.callObjectMethod(windowManagerService, "getDefaultDisplayRotation", null, null);
        if (tempRotation instanceof Integer) {
            displayRotation = (Integer) tempRotation;
        }
        int left = sourceCrop.left;
        int top = sourceCrop.top;
        int right = sourceCrop.right;
        int bottom = sourceCrop.bottom;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (displayRotation == 1) {
            sourceCrop.left = top;
            sourceCrop.top = width - right;
            sourceCrop.right = top + (bottom - top);
            sourceCrop.bottom = (width - right) + (right - left);
        } else if (displayRotation == 3) {
            sourceCrop.left = height - top - (bottom - top);
            sourceCrop.top = left;
            sourceCrop.right = sourceCrop.left + (bottom - top);
            sourceCrop.bottom = left + (right - left);
        }
        Logger.debug("ScreenShotUtils", "screenShotByReflect  sourceCrop =" + sourceCrop + " , displayRotation = " + displayRotation);
        return displayRotation;
    }

    /**
     * Called only with a nonzero rotation. A value of 1 rotates by 90 degrees and any other value
     * by 270, with filtering, undoing the crop swap done in adjustCropForRotation.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int displayRotation) {
        Matrix matrix = new Matrix();
        if (displayRotation == 1) {
            matrix.postRotate(90.0f);
        } else {
            matrix.postRotate(270.0f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns null, and logs the error, when any reflective step throws.
     */
    private static Bitmap screenShotByReflect(Context context, Rect rect, boolean excludeLayersCapture) {
        Bitmap bitmap = null;
        try {
            Object windowManagerService = ReflectUtils.invokeStaticMethod("android.view.WindowManagerGlobal", "getWindowManagerService", null, null);
            int displayRotation = 0;
            
            // Outside fold-as-pad mode the crop is always adjusted. In that mode it is adjusted
            // only when the configuration orientation is 1 (ORIENTATION_PORTRAIT); otherwise the
            // rotation stays 0 and neither the crop nor the bitmap is rotated.
            if (!DeviceTypeHelper.isFoldAndScreenAsPad()) {
                displayRotation = adjustCropForRotation(context, rect, windowManagerService, 0);
            } else {
                int orientation = context.getResources().getConfiguration().orientation;
                Logger.debug("ScreenShotUtils", "screenShotByReflect  orientation =" + orientation);
                if (orientation == 1) {
                    displayRotation = adjustCropForRotation(context, rect, windowManagerService, 0);
                }
            }
            
            Object builder = ReflectUtils.createObject("android.window.ScreenCapture$CaptureArgs$Builder", null, null);
            ReflectUtils.callObjectMethod(builder, "setSourceCrop", new Class[]{Rect.class}, rect);
            ReflectUtils.callObjectMethod(builder, "setCaptureSecureLayers", new Class[]{Boolean.TYPE}, true);
            ReflectUtils.callObjectMethod(builder, "setAllowProtected", new Class[]{Boolean.TYPE}, true);
            Object captureArgs = ReflectUtils.callObjectMethod(builder, "build", null, null);
            // A synchronous listener is used, so getBuffer called after the capture returns that
            // capture's buffer.
            Object screenCaptureListener = ReflectUtils.invokeStaticMethod("android.window.ScreenCapture", "createSyncCaptureListener", null, null);
            
            if (captureArgsClass == null) {
                captureArgsClass = ReflectUtils.findClass("android.window.ScreenCapture$CaptureArgs");
            }
            if (screenCaptureListenerClass == null) {
                screenCaptureListenerClass = ReflectUtils.findClass("android.window.ScreenCapture$ScreenCaptureListener");
            }
            
            // Both capture calls target display 0. The exclude-layers variant also receives a
            // fixed string array.
            if (excludeLayersCapture) {
                ReflectUtils.callObjectMethod(windowManagerService, "captureDisplayExcludeLayers", new Class[]{Integer.TYPE, captureArgsClass, screenCaptureListenerClass, String[].class}, 0, captureArgs, screenCaptureListener, new String[]{"captureExcludeOnly", "com.android.launcher3/com.android.launcher3.Launcher", "com.android.launcher3/com.evmerel.launcher2.Launcher"});
            } else {
                ReflectUtils.callObjectMethod(windowManagerService, "captureDisplay", new Class[]{Integer.TYPE, captureArgsClass, screenCaptureListenerClass}, 0, captureArgs, screenCaptureListener);
            }
            
            Object screenshotHardwareBuffer = ReflectUtils.callObjectMethod(screenCaptureListener, "getBuffer", null, null);
            bitmap = (Bitmap) ReflectUtils.callObjectMethod(screenshotHardwareBuffer, "asBitmap", null, null);
            
            if (displayRotation != 0) {
                bitmap = rotateBitmap(bitmap, displayRotation);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("ScreenShotUtils", "screenShotByReflect error", e);
        }
        Logger.debug("ScreenShotUtils", "screenShotByReflect bitmap is " + bitmap);
        return bitmap;
    }

    /**
     * The bool argument picks the exclude-layers capture. The caller owns the returned copy, which
     * is null if the capture or the copy failed.
     */
    public static Bitmap takeScreenShot(Context context, View view, boolean bool) {
        // currentThreadTimeMillis counts this thread's CPU time, so the logged duration is CPU
        // time rather than wall-clock time.
        long string = SystemClock.currentThreadTimeMillis();
        Bitmap bitmap = null;
        Object screenShotRect = ReflectUtils.findWidgetHostView(view);
        Bundle bundle = (Bundle) ReflectUtils.invokeNoArgMethod(screenShotRect, "getViewAttribute");
        Rect rect = new Rect();
        try {
            if (bundle != null && bundle.containsKey("visualRegion")) {
                rect = (Rect) bundle.getParcelable("visualRegion");
            } else {
                Logger.debug("ScreenShotUtils", "takeScreenShot  bundle no visualRegion");
                view.getGlobalVisibleRect(rect);
            }
        } catch (Exception e) {
            Logger.error("ScreenShotUtils", "get visualRegion error = " + e);
        }
        Logger.debug("ScreenShotUtils", "takeScreenShot  widgetRect = " + rect);
        bitmap = screenShotByReflect(context, rect, bool);
        Bitmap result = null;
        try {
            if (bitmap != null) {
                // Hardware bitmaps are copied into an immutable ARGB_8888 bitmap; any other config
                // gets a mutable copy of the same config.
                if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    result = bitmap.copy(bitmap.getConfig(), true);
                }
            }
        } catch (Exception e) {
            Logger.error("ScreenShotUtils", "takeScreenShot error:" + e.getMessage());
        } finally {
            // The captured bitmap is recycled even when the copy throws, so only the copy outlives
            // this call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        Logger.debug("ScreenShotUtils", "shot time: " + (SystemClock.currentThreadTimeMillis() - string) + " ms");
        return result;
    }
}
