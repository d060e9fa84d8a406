/*
 * Plain holder of view properties, read through getters. The selected flag is the only one that
 * can be set, through a setter that returns this for chaining. Every field is private and only
 * selected is ever assigned, so every other getter returns its field's initial value. Many fields
 * start at -1, and the rest keep the Java defaults of 0, false or null. getParentState and
 * getStyleRef always return null.
 */
package view.state;

import android.graphics.RectF;

public class ViewState {
    /**
     * Always returns null, so callers must handle the absence of a parent state.
     */
    public BaseState getParentState() {
        return null;
    }

    /**
     * Always returns null, like getParentState.
     */
    public BaseStyle getStyleRef() {
        return null;
    }

    /**
     * Fields that start at -1 keep that value, so their getters return -1 rather than 0.
     */
    private float startAlpha = -1;
    private float endAlpha = -1;
    private float radius;
    private int padding;
    private int viewId;
    private float scale = -1;
    private int order;
    private int orientation = -1;
    private int gravity;
    private int rotation = -1;
    private int layer;
    /**
     * Starts null and is never assigned, so getBounds always returns null.
     */
    private RectF bounds;
    private int mode;
    private int flags = -1;
    private int duration = -1;
    private float pivotX;
    private float pivotY;
    private int depth = -1;
    private int priority = -1;
    private boolean selected;
    private boolean visible;
    private int count = -1;
    /**
     * enabled, clipped and hidden start explicitly false, and nothing assigns them afterwards.
     */
    private boolean enabled = false;
    private int level = -1;
    private boolean clipped = false;
    private boolean hidden = false;
    private float alpha = -1;
    private int index = -1;
    private float offsetY;
    private int offsetX;
    /**
     * Left at the Java default of 0 and never assigned.
     */
    private float density;

    public float getAlpha() {
        return alpha;
    }

    public int getOrientation() {
        return orientation;
    }

    public float getStartAlpha() {
        return startAlpha;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getRotation() {
        return rotation;
    }

    public float getDensity() {
        return radius;
    }

    public int getPriority() {
        return priority;
    }

    public int getDuration() {
        return duration;
    }

    public float getScale() {
        return scale;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public int getGravity() {
        return gravity;
    }

    public int getMode() {
        return mode;
    }

    public int getLayer() {
        return layer;
    }

    public int getOrder() {
        return order;
    }

    public int getViewId() {
        return viewId;
    }

    public int getFlags() {
        return flags;
    }

    public float getRadius() {
        return density;
    }

    public int getPadding() {
        return padding;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public int getDepth() {
        return depth;
    }

    public float getEndAlpha() {
        return endAlpha;
    }

    public boolean isClipped() {
        return clipped;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns this so calls can be chained; no other field changes.
     */
    public ViewState setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

}
