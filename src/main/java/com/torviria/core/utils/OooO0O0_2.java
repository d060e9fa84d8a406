package com.torviria.core.utils;

import android.graphics.Path;

/**
 * Rounded-rectangle outline with continuous-curvature ("G2") corners: each corner is a quarter of
 * a superellipse |x|^4 + |y|^4 = 1, whose curvature falls to zero where it meets the straight
 * edges, so the outline has no curvature jump there as a circular arc would. A corner spans 1.5
 * times the radius (at most half the shorter side), which cuts about as much as a circular corner
 * of that radius.
 */
public final class OooO0O0_2 {
    private static final int SEGMENTS = 16;
    /**
     * 2/4 = 0.5. Raising cos and sin to the power 2/n traces |x|^n + |y|^n = 1, here with n = 4.
     */
    private static final double EXPONENT = 2.0 / 4;

    private OooO0O0_2() {
    }

    public static Path OooO0OO(int width, int height, float radius) {
        Path path = new Path();
        // Example: radius 20 on a 100x30 outline gives min(30, 15) = 15, so the corners meet in
        // the middle of the short sides.
        float extent = Math.min(radius * 1.5f, Math.min(width, height) / 2f);
        // A zero or negative radius, or a zero side, gives a plain rectangle.
        if (extent <= 0) {
            path.addRect(0, 0, width, height, Path.Direction.CW);
            return path;
        }
        // Corner centres clockwise from top right; each corner turns a quarter from the angle
        // where the previous edge ends.
        float[][] centres = {{width - extent, extent}, {width - extent, height - extent},
                {extent, height - extent}, {extent, extent}};
        path.moveTo(extent, 0);
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i <= SEGMENTS; i++) {
                // Corner 0 runs from -π/2, the top edge, to 0, the right edge. The last point of
                // one corner and the first point of the next lie on the same straight side, so
                // lineTo draws that side. The final point of corner 3 is the moveTo point.
                double t = -Math.PI / 2 + (c + (double) i / SEGMENTS) * Math.PI / 2;
                path.lineTo((float) (centres[c][0] + extent * signedPow(Math.cos(t))),
                        (float) (centres[c][1] + extent * signedPow(Math.sin(t))));
            }
        }
        path.close();
        return path;
    }

    private static double signedPow(double value) {
        return Math.signum(value) * Math.pow(Math.abs(value), EXPONENT);
    }
}
