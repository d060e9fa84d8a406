/*
 * Holds tunable animation settings with fixed starting values, shared through one static instance.
 * GravityHelper.applyConfig reads edge mode, max angle, stiffness, damping and scale factor from
 * it, so a change reaches a helper only when the config is next applied. Only edge mode, max angle
 * and clipping can be changed after construction.
 */
package animation.config;

import android.view.Gravity;

public class AnimConfig {
    /**
     * Mutable shared instance, so setters called on it affect every reader of this field.
     */
    public static AnimConfig defaultInstance = new AnimConfig();
    private boolean clipEnabled = true;
    private float maxAngle = 60;
    private int gravity = Gravity.CENTER;
    private float stiffness = 0.5f;
    private float damping = 0.5f;
    private float scaleFactor = 0.8f;
    private int edgeMode = 0;
    private boolean edgeEnabled = true;
    private boolean fitEnabled = true;

    public boolean isClipEnabled() {
        return clipEnabled;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public int getGravity() {
        return gravity;
    }

    public float getStiffness() {
        return stiffness;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public int getEdgeMode() {
        return edgeMode;
    }

    public float getDamping() {
        return damping;
    }

    public boolean isEdgeEnabled() {
        return edgeEnabled;
    }

    public boolean isFitEnabled() {
        return fitEnabled;
    }

    /**
     * GravityHelper.applyConfig turns auto-align on for any value above zero and off otherwise.
     */
    public void setEdgeMode(int edgeMode) {
        this.edgeMode = edgeMode;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    public void setClipEnabled(boolean clipEnabled) {
        this.clipEnabled = clipEnabled;
    }
}
