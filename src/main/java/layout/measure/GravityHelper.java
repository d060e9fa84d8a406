/*
 * Computes an item's offset inside available space and carries tuning values copied from an
 * AnimConfig. Gravity, reversal and the enabled flag are fixed at construction. applyConfig
 * overwrites auto-align, max offset, margins and scale ratio, so call it before reading those
 * getters if the config values should apply. The shared default helper is centered, not reversed
 * and enabled.
 */
package layout.measure;

import android.view.Gravity;

import animation.config.AnimConfig;

public class GravityHelper {

    /**
     * Shared mutable instance: setters or applyConfig on it change the values every user of this
     * field sees.
     */
    public static final GravityHelper defaultHelper = new GravityHelper(Gravity.CENTER, false, true);

    private final int gravity;
    private final boolean enabled;
    private final boolean reversed;
    private boolean autoAlign;
    /**
     * These defaults equal AnimConfig's starting damping, stiffness, scale factor and max angle,
     * so applying an unchanged config leaves them as they are.
     */
    private float marginStart = 0.5f, marginEnd = 0.5f;
    private float scaleRatio = 0.8f;
    private float maxOffset = 60;

    public GravityHelper(int gravity, boolean reversed, boolean enabled) {
        this.gravity = gravity;
        this.reversed = reversed;
        this.enabled = enabled;
    }

    public void setMarginStart(float marginStart) {
        this.marginStart = marginStart;
    }

    public float getMaxOffset() {
        return maxOffset;
    }

    public float getMarginStart() {
        return marginStart;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    public float getMarginEnd() {
        return marginEnd;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts from centering the item in remainSpace. For reversed layouts, CENTER subtracts half
     * the gap between remainSpace and offset, END subtracts the whole gap, and any other gravity
     * keeps the centered value. Example: remainSpace 100, itemSize 20 and offset 60 give a base of
     * 40; reversed CENTER then gives 20 and reversed END gives 0.
     */
    public float computeAlignedOffset(float offset, float remainSpace, float itemSize) {
        float i = (remainSpace - itemSize) / 2;
        // only a reversed layout shifts by the gravity
        if (reversed) {
            // The switch compares the whole value, so END combined with another gravity flag
            // matches neither case.
            switch (gravity) {
                case Gravity.CENTER:
                    i -= (remainSpace - offset) / 2;
                    break;
                case Gravity.END:
                    i -= (remainSpace - offset);
                    break;
            }
        }
        return i;
    }

    public boolean isAutoAlign() {
        return autoAlign;
    }

    public void setMaxOffset(float maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setScaleRatio(float scaleRatio) {
        this.scaleRatio = scaleRatio;
    }

    public void setMarginEnd(float marginEnd) {
        this.marginEnd = marginEnd;
    }

    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
    }


    public void applyConfig(AnimConfig config) {
        // A null config leaves every current value untouched.
        if (config == null) {
            return;
        }
        setAutoAlign(config.getEdgeMode() > 0);
        setMaxOffset(config.getMaxAngle());
        // Stiffness feeds the start margin and damping feeds the end margin.
        setMarginStart(config.getStiffness());
        setMarginEnd(config.getDamping());
        setScaleRatio(config.getScaleFactor());
    }
}
