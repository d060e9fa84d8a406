package com.evmerel.widget.common.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.evmerel.widget.common.util.VivoLog;
import com.evmerel.widget.common.util.VivoUtils;

import java.lang.ref.SoftReference;

import widget.WidgetConstants;

import spring.FlingListener;
import app.spring.FlingEstimator;
import app.spring.SpringConfig;
import app.spring.SpringEstimator;
import app.spring.ReboundSpring;

/**
 *
 * 参照 OverScroller 和 Scroller改造了弹性版本的
 * 主要增加了overScroller的回弹
 */

public class ReboundOverScroller {

    public static final String TAG = "ReboundOverScroller";
    public static final String TAG2 = "test_log >>";

    public static final int SCROLL_MODE = 0;
    public static final int FLING_MODE = 1;

    public final AxisScroller mScrollerX;
    public final AxisScroller mScrollerY;

    public Interpolator mInterpolator;

    public int mMode;

    public static boolean sIsFlywheel;

    public static int sRestThresholdVelocity = 25;/*滑动停止时的速度阈值*/
    public static int sRestDisplacementThresholdLess = 1;/*默认计算停止位置与目标位置的间距阈值*/
    public static int sRestDisplacementThresholdMore = 5;/*默认计算停止位置与目标位置的间距阈值*/

    public long mLastFlingTime = 0;

    public int mFlywheelCountX = 1;
    public int mFlywheelCountY = 1;
    public static final int MAX_VELOCITY_FLYWHEEL = 30000;
    public static final int MAX_VELOCITY_SINGLE = 24000;
    public static final int DEFAULT_DURATION = 250;
    public static boolean sEnableThresholdVelocity = true;
    public static boolean sEnableFlywheel = true;

    public static final String KEY_THRESHOLD_FLING_VELOCITY = "persist.debug.threshold_fling_velocity";
    public static final String KEY_THRESHOLD_FLING_VELOCITY_FLYWHEEL = "persist.debug.threshold_fling_velocity_flywheel";
    public static int sThresholdFlingVelocitySingle = 24000;
    public static int sThresholdFlingVelocityFlywheel = 30000;
    public final boolean mFlywheel;

    /**
     * Create a  OverScroller with a Flywheel Variable
     */
    public ReboundOverScroller(Context context) {
        this(context, null, sEnableFlywheel);
    }

    /**
     * Create a  OverScroller with a custom Interpolator
     *
     * @param interpolator the custom interpolator
     */
    public ReboundOverScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, sEnableFlywheel);
    }

    /**
     * Create a  OverScroller with Flywheel
     *
     * @param flywheel enable Flywheel
     */
    public ReboundOverScroller(Context context, Interpolator interpolator,
                               boolean flywheel) {
        VivoLog.d(TAG, "flywheel=" + flywheel);
        mInterpolator = interpolator == null ? new ScrollInterpolator() : interpolator;
        mFlywheel = flywheel;
        mScrollerX = new AxisScroller(context);
        mScrollerY = new AxisScroller(context);
        init();
    }

    /**
     * Create a ReboundOverScroller with the default interpolator and custom spring parameters
     *
     * @param frictionScale  friction of the fling spring
     * @param velocityScale  scale applied to the initial velocity
     * @param cubicFriction  friction of the spring back spring
     * @param cubicTension   tension of the spring back spring
     * @param bounceFriction friction of the edge bounce spring
     * @param bounceTension  tension of the edge bounce spring
     */
    public ReboundOverScroller(Context context, double frictionScale, double velocityScale,
                               double cubicFriction, double cubicTension,
                               double bounceFriction, double bounceTension) {
        this(context, null, sEnableFlywheel, frictionScale, velocityScale,
                cubicFriction, cubicTension, bounceFriction, bounceTension);
    }

    public void init() {
        String threshold_fling_velocity;
        // The defaults are swapped: 24000 with the flywheel on and 30000 with it off. A system
        // property overrides either, and a non-numeric value throws NumberFormatException.
        if (!sEnableFlywheel) {
            threshold_fling_velocity = String.valueOf(MAX_VELOCITY_FLYWHEEL);
        } else {
            threshold_fling_velocity = String.valueOf(MAX_VELOCITY_SINGLE);
        }
        sThresholdFlingVelocitySingle =
                Integer.valueOf(VivoUtils
                        .getSystemProperty(KEY_THRESHOLD_FLING_VELOCITY, threshold_fling_velocity));
        VivoLog.d(TAG, "THRESHOLD_FLING_VELOCITY=" + sThresholdFlingVelocitySingle);
        String key = KEY_THRESHOLD_FLING_VELOCITY_FLYWHEEL;
        String value = String.valueOf(MAX_VELOCITY_FLYWHEEL);
        sThresholdFlingVelocityFlywheel =
                Integer.valueOf(VivoUtils.getSystemProperty(key, value));
        VivoLog.d(TAG,
                "THRESHOLD_FLING_VELOCITY_FLYWHEEL=" + sThresholdFlingVelocityFlywheel);
        // Each new scroller turns the clamp back on for every instance, since the flag is static.
        sEnableThresholdVelocity = true;
    }

    /**
     * Create a ReboundOverScroller with flywheel and custom interpolator
     *
     * @param interpolator   the custom interpolator
     * @param flywheel       enable Flywheel
     * @param frictionScale  friction of the fling spring
     * @param velocityScale  scale applied to the initial velocity
     * @param cubicFriction  friction of the spring back spring
     * @param cubicTension   tension of the spring back spring
     * @param bounceFriction friction of the edge bounce spring
     * @param bounceTension  tension of the edge bounce spring
     */

    public ReboundOverScroller(Context context, Interpolator interpolator,
                               boolean flywheel, double frictionScale, double velocityScale,
                               double cubicFriction, double cubicTension,
                               double bounceFriction, double bounceTension) {
        VivoLog.d(TAG, "flywheel=" + flywheel);
        mInterpolator = interpolator == null ? new ScrollInterpolator() : interpolator;
        mFlywheel = flywheel;
        mScrollerX = new AxisScroller(context);
        mScrollerY = new AxisScroller(context);
        init();
        // This runs after init, so the spring configs and velocity scale set here replace the
        // shared defaults for all scrollers.
        initFromContext(velocityScale, frictionScale, cubicTension, cubicFriction,
                bounceTension, bounceFriction);
    }

    /**
     * Initialize the velocity scale and all spring configurations.
     * @param velocityScale  scale applied to the initial velocity
     * @param frictionScale  friction of the fling spring
     * @param cubicTension   tension of the spring back spring
     * @param cubicFriction  friction of the spring back spring
     * @param bounceTension  tension of the edge bounce spring
     * @param bounceFriction friction of the edge bounce spring
     */
    public void initFromContext(double velocityScale,
                                double frictionScale, double cubicTension, double cubicFriction,
                                double bounceTension, double bounceFriction) {
        AxisScroller.setVelocityScale(velocityScale);
        AxisScroller.setFlingConfig(new SpringConfig(0.0, frictionScale));
        AxisScroller.setCubicConfig(new SpringConfig(cubicTension, cubicFriction));
        AxisScroller.setEdgeConfig(new SpringConfig(bounceTension, bounceFriction));
    }

    /**
     * Configure the spring used for the bounce at the edges.
     * @param tension the spring tension
     * @param friction the spring friction
     */
    public void initBounceConfig(double tension, double friction) {
        AxisScroller.setEdgeConfig(new SpringConfig(tension, friction));
    }

    /**
     * Configure the spring used for spring back.
     * @param cubicTension the spring tension
     * @param cubicFriction the spring friction
     */
    public void initCubicConfig(double cubicTension, double cubicFriction) {
        AxisScroller.setCubicConfig(new SpringConfig(cubicTension, cubicFriction));
    }

    /**
     * Enable or disable the flywheel and reset the single fling velocity threshold accordingly
     */
    public static void setEnableFlywheel(boolean enable) {
        // With the flywheel on, single flings use the lower default; both values are static, so
        // this affects every scroller.
        sThresholdFlingVelocitySingle = enable ? MAX_VELOCITY_SINGLE : MAX_VELOCITY_FLYWHEEL;
        sEnableFlywheel = enable;
    }

    /**
     * Returns whether the scroller has finished scrolling.
     *
     * @return True if the scroller has finished scrolling, false otherwise.
     */
    public final boolean isFinished() {
        return AxisScroller.isFinished(mScrollerX)
                && AxisScroller.isFinished(mScrollerY);
    }

    /**
     * Returns how long the scroll event will take, in milliseconds.
     *
     * @return The duration of the scroll in milliseconds.
     */
    @Deprecated
    public final int getDuration() {
        return Math.max(AxisScroller.getDuration(mScrollerX),
                AxisScroller.getDuration(mScrollerY));
    }

    /**
     * Returns the current X offset in the scroll.
     *
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return AxisScroller.getCurrPosition(mScrollerX);
    }

    /**
     * Returns the current Y offset in the scroll.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return  AxisScroller.getCurrPosition(mScrollerY);
    }

    /**
     * Returns the start X offset in the scroll.
     *
     * @return The start X offset as an absolute distance from the origin.
     */
    public final int getStartX() {
        return AxisScroller.getStart(mScrollerX);
    }

    /**
     * Returns the start Y offset in the scroll.
     *
     * @return The start Y offset as an absolute distance from the origin.
     */
    public final int getStartY() {
        return AxisScroller.getStart(mScrollerY);
    }

    /**
     * Returns the final X offset in the scroll.
     *
     * @return The final X offset as an absolute distance from the origin.
     */
    public final int getFinalX() {
        return AxisScroller.getFinalPosition(mScrollerX);
    }

    /**
     * Returns the final Y offset in the scroll.
     *
     * @return The final Y offset as an absolute distance from the origin.
     */
    public final int getFinalY() {
        return AxisScroller.getFinalPosition(mScrollerY);
    }

    /**
     * Returns the magnitude of the current velocity.
     */
    public float getCurrVelocity() {
        // The speed is the length of the X and Y velocity vector, for example 300 and 400 give
        // 500.
        float velocity = AxisScroller.getCurrentVelocity(mScrollerX) *
                AxisScroller.getCurrentVelocity(mScrollerX);
        velocity += AxisScroller.getCurrentVelocity(mScrollerY) *
                AxisScroller.getCurrentVelocity(mScrollerY);
        return (float) Math.sqrt(velocity);
    }

    /**
     * Returns the current velocity on the x axis.
     */
    public float getCurrVelocityX() {
        return AxisScroller.getVelocity(mScrollerX);
    }

    /**
     * Returns the current velocity on the y axis.
     */
    public float getCurrVelocityY() {
        return AxisScroller.getVelocity(mScrollerY);
    }

    /**
     * The amount of friction applied to flings.
     *
     * @param friction A scalar dimension-less value representing the coefficient of
     *         friction.
     */
    public final void setFriction(float friction) {
        mScrollerX.setFlingFriction(friction);
        mScrollerY.setFlingFriction(friction);
    }

    /**
     * Returns the time elapsed since the beginning of the scrolling.
     *
     * @return The elapsed time in milliseconds.
     */
    public int timePassed() {
        // The earlier of the two start times is used, so a still axis with an old start time makes
        // this larger.
        return (int) (AnimationUtils.currentAnimationTimeMillis() -
                Math.min(AxisScroller.getStartTime(mScrollerX),
                        AxisScroller.getStartTime(mScrollerY)));
    }

    /**
     * Extend the scroll animation. This allows a running animation to scroll farther and longer.
     *
     * @param extend Additional time to scroll in milliseconds.
     * @see #setFinalX(int)
     * @see #setFinalY(int)
     */
    @Deprecated
    public void extendDuration(int extend) {
        mScrollerX.extendDuration(extend);
        mScrollerY.extendDuration(extend);
    }

    /**
     * Sets the final position (X) for this scroller.
     *
     * @param newX The new X offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalY(int)
     */
    @Deprecated
    public void setFinalX(int newX) {
        mScrollerX.updateFinalPosition(newX);
    }

    /**
     * Sets the final position (Y) for this scroller.
     *
     * @param newY The new Y offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalX(int)
     */
    @Deprecated
    public void setFinalY(int newY) {
        mScrollerY.updateFinalPosition(newY);
    }

    /**
     * Call this when you want to know the new location.  If it returns true,
     * the animation is not yet finished.
     */
    public boolean computeScrollOffset() {
        VivoLog.d(TAG2, "computeScrollOffset");
        if (isFinished()) {
            return false;
        }

        switch (mMode) {
            case SCROLL_MODE: {
                long time = AnimationUtils.currentAnimationTimeMillis();
                final long startTime = AxisScroller.getStartTime(mScrollerX);
                final int duration = AxisScroller.getDuration(mScrollerX);
                final long elapsedTime = time - startTime;
                // Both axes use the X axis start time and duration, which startScroll sets the
                // same on both.
                if (elapsedTime < duration) {
                    // The ratio runs from 0 up to just under 1; the last frame goes to
                    // abortAnimation, which places both axes on their final positions.
                    float q = elapsedTime / (float) duration;
                    q = mInterpolator.getInterpolation(q);
                    if (!AxisScroller.isFinished(mScrollerX)) {
                        mScrollerX.updatePosition(q);
                    }

                    if (!AxisScroller.isFinished(mScrollerY)) {
                        mScrollerY.updatePosition(q);
                    }
                } else {
                    abortAnimation();
                }
                break;
            }

            case FLING_MODE:
                // An axis that reports no more motion is finished, which snaps it to its final
                // position and resets its spring.
                if (!AxisScroller.isFinished(mScrollerX) && !mScrollerX.update()) {
                    mScrollerX.finish();
                }

                if (!AxisScroller.isFinished(mScrollerY) && !mScrollerY.update()) {
                    mScrollerY.finish();
                }
        }

        // Returning true here means this frame still moved; the next call returns false once both
        // axes have finished.
        return true;
    }

    /**
     * Like fling, but scroll only along the vertical axis
     * @param startY Starting point of the scroll (Y)
     * @param velocityY Initial velocity of the fling (Y)
     * @param minY Minimum Y value. The scroller will not scroll past this
     * @param maxY Maximum Y value. The scroller will not scroll past this
     * @param overY The distance to overscroll
     */
    public void fling(int startY, int velocityY, int minY, int maxY, int overY) {
        fling(0, startY, 0, velocityY, 0, 0, minY, maxY, 0, overY);
    }

    /**
     * Start scrolling based on a fling gesture without overscroll.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X)
     * @param velocityY Initial velocity of the fling (Y)
     * @param minX Minimum X value. The scroller will not scroll past this
     * @param maxX Maximum X value. The scroller will not scroll past this
     * @param minY Minimum Y value. The scroller will not scroll past this
     * @param maxY Maximum Y value. The scroller will not scroll past this
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will depend
     * on the initial velocity of the fling.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X)
     * @param velocityY Initial velocity of the fling (Y)
     * @param minX Minimum X value. The scroller will not scroll past this
     * @param maxX Maximum X value. The scroller will not scroll past this
     * @param minY Minimum Y value. The scroller will not scroll past this
     * @param maxY Maximum Y value. The scroller will not scroll past this
     * @param overX The allowed overscroll distance in the X direction
     * @param overY The allowed overscroll distance in the Y direction
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY, int overX,
                      int overY) {


        VivoLog.d(TAG, "fling: Vx=" + velocityX + " , Vy=" + velocityY + " , minVel=1200 , sX=" + startX + " , sY=" + startY);
        // Both axes must be below 1200 for this to fire; if either axis is at or above it, both
        // keep their velocities, so a slow axis still flings alongside a fast one.
        if (Math.abs(velocityX) < 1200 && Math.abs(velocityY) < 1200) {
            // Snapping current and final to the start first means a near-zero fling begins from
            // where the finger left, not from a stale position of an earlier animation.
            setCurrX(startX);
            setCurrY(startY);
            velocityX = 0;
            velocityY = 0;
        }

        long currentTime = System.currentTimeMillis();
        VivoLog.d(TAG, "mFlywheel=" + mFlywheel);
        if (mFlywheel) {
            // These are read before the new fling replaces them, so they hold the speed still left
            // over from the previous fling.
            float velocity0X = AxisScroller.getCurrentVelocity(mScrollerX);
            float velocity0Y = AxisScroller.getCurrentVelocity(mScrollerY);
            // Only a fling that follows the previous one within WidgetConstants.frameDuration
            // milliseconds can build up flywheel speed; a later fling starts the count over at 1.
            if (Math.abs(currentTime - mLastFlingTime) > WidgetConstants.frameDuration) {
                /*超过最大飞轮效应的设置时间，重置飞轮计数*/
                mFlywheelCountX = 1;
                mFlywheelCountY = 1;
                VivoLog.d(TAG, "> sMaxWheelFlingInterval mFlywheelCountX/Y = 1!");
            } else {/*进行飞轮计数，从1开始*/
                velocityX = flywheelCalculation(mFlywheelCountX, velocity0X, velocityX, "X");
                velocityY = flywheelCalculation(mFlywheelCountY, velocity0Y, velocityY, "Y");
            }
        }

        // The time is stored on every fling, flywheel or not, so the interval test above always
        // measures from the latest fling.
        mLastFlingTime = currentTime;

        // Clamping comes after the flywheel sum, so the summed speed is capped too; with the cap
        // at 24000, a sum of 30000 becomes 24000 with its sign kept.
        velocityX = thresholdVelocity(velocityX);
        velocityY = thresholdVelocity(velocityY);

        VivoLog.d(TAG, "mFlywheelCountX=" + mFlywheelCountX + " ,velocityX=" + velocityX);
        VivoLog.d(TAG, "mFlywheelCountY=" + mFlywheelCountY + " ,velocityY=" + velocityY);

        // The mode is set before both axes start, because computeScrollOffset picks its path from
        // mMode on the next frame.
        mMode = FLING_MODE;
        mScrollerX.fling(startX, velocityX, minX, maxX, overX);
        mScrollerY.fling(startY, velocityY, minY, maxY, overY);
    }

    /**
     * Like fling, but scroll only along the horizontal axis
     * @param startX Starting point of the scroll (X)
     * @param velocity Initial velocity of the fling (X)
     * @param min Minimum X value. The scroller will not scroll past this
     * @param max Maximum X value. The scroller will not scroll past this
     * @param over The distance to overscroll
     */
    public void flingX(int startX, int velocity, int min, int max, int over) {
        fling(startX, 0, velocity, 0, min, max, 0, 0, over, 0);
    }

    public void setCurrX(int currX) {
        AxisScroller.setCurrPosition(mScrollerX, currX);
        AxisScroller.setFinalPosition(mScrollerX, currX);
    }

    public void setCurrY(int currY) {
        AxisScroller.setCurrPosition(mScrollerY, currY);
        AxisScroller.setFinalPosition(mScrollerY, currY);
    }

    /**
     * Fling in the Y direction and snap the final position to a multiple of the item size.
     * @param start the starting position
     * @param velocity the initial velocity
     * @param itemSize the size of one item
     * @param min the minimum position
     * @param max the maximum position
     * @param over the allowed overscroll distance
     */
    public void startScrollingPositioningY(int start, int velocity, int itemSize, int min,
            int max, int over) {
        // The spline distance comes from the same formula as getSplineFlingDistanceY, and it also
        // changes splineDuration and splineDistance on the Y axis.
        int y = (start + getSplineFlingDistanceY(velocity));
        VivoLog.d(TAG, "splineFlingDistanceY=" + getSplineFlingDistanceY(velocity));
        // The remainder of y over itemSize keeps the sign of y, and an itemSize of zero throws an
        // ArithmeticException.
        int distance = computeDistance(y % itemSize, itemSize);
        int finalPosition = y + distance;
        VivoLog.d(TAG, "finalPosition=" + finalPosition);
        scrollingPositioningY(start, finalPosition, velocity, min, max, over);
    }

    /**
     * Fling in the X direction and snap the final position to a multiple of the item size.
     * @param start the starting position
     * @param velocity the initial velocity
     * @param itemSize the size of one item
     * @param min the minimum position
     * @param max the maximum position
     * @param over the allowed overscroll distance
     */
    public void startScrollingPositioningX(int start, int velocity, int itemSize, int min,
            int max, int over) {
        int x = (start + getSplineFlingDistanceX(velocity));
        VivoLog.d(TAG, "splineFlingDistanceX=" + getSplineFlingDistanceX(velocity));
        // The remainder of x over itemSize keeps the sign of x, and an itemSize of zero throws an
        // ArithmeticException.
        int distance = computeDistance(x % itemSize, itemSize);
        int finalPosition = x + distance;
        VivoLog.d(TAG, "finalPosition=" + finalPosition);
        scrollingPositioningX(start, finalPosition, velocity, min, max, over);
    }

    /**
     * Start scrolling towards target positions on both axes with the positioning spring.
     *
     * @param startX    Starting point of the scroll (X)
     * @param targetX   Target position (X)
     * @param velocityX Initial velocity (X)
     * @param minX      Minimum X value
     * @param maxX      Maximum X value
     * @param overX     Allowed overscroll distance (X)
     * @param startY    Starting point of the scroll (Y)
     * @param targetY   Target position (Y)
     * @param velocityY Initial velocity (Y)
     * @param minY      Minimum Y value
     * @param maxY      Maximum Y value
     * @param overY     Allowed overscroll distance (Y)
     */
    public boolean scrollingPositioning(int startX, int targetX, int velocityX, int minX,
                                     int maxX, int overX, int startY, int targetY,
                                     int velocityY, int minY, int maxY, int overY) {
        mMode = FLING_MODE;
        boolean xRet = mScrollerX.startScrollingPositioning(startX, targetX, velocityX, minX,
                        maxX, overX);
        boolean yRet = mScrollerY.startScrollingPositioning(startY, targetY, velocityY, minY,
                        maxY, overY);
        // Both axes always start; the result is true if either one is now moving.
        return xRet || yRet;
    }

    /**
     * Start scrolling towards a target position in the X direction
     */
    public boolean scrollingPositioningX(int start, int target, int velocity, int min, int max,
                                      int over) {
        mMode = FLING_MODE;
        return mScrollerX.startScrollingPositioning(start, target, velocity, min, max, over);
    }

    /**
     * Start scrolling towards a target position in the Y direction
     */
    public boolean scrollingPositioningY(int start, int target, int velocity, int min, int max,
                                     int over) {
        mMode = FLING_MODE;
        return mScrollerY.startScrollingPositioning(start, target, velocity, min, max, over);
    }

    public boolean isScrollingInDirection(float xvel, float yvel) {
        final int dx = AxisScroller.getFinalPosition(mScrollerX) - AxisScroller.getStart(mScrollerX);
        final int dy = AxisScroller.getFinalPosition(mScrollerY) - AxisScroller.getStart(mScrollerY);
        // A stopped scroller never counts as moving in any direction. A zero velocity only matches
        // an axis whose distance is also zero.
        return !isFinished() && Math.signum(xvel) == Math.signum(dx) &&
                Math.signum(yvel) == Math.signum(dy);
    }

    public boolean isFlingYState() {
        return AxisScroller.getState(mScrollerY) == AxisScroller.STATE_SPLINE;
    }
    public boolean isFlingXState() {
        return AxisScroller.getState(mScrollerX) == AxisScroller.STATE_SPLINE;
    }

    /**
     * Return the number of pixels corresponding to the given velocity in
     * the X direction.
     * @param velocity The given velocity
     * @return The number of pixels corresponding to the given velocity in
     *         the X direction.
     */
    public int getSplineFlingDistanceX(int velocity) {
        mScrollerX.computeSplineFling(velocity);
        return AxisScroller.getSplineDistance(mScrollerX);
    }

    /**
     * Return the number of pixels corresponding to the given velocity in
     * the Y direction.
     * @param velocity The given velocity
     * @return The number of pixels corresponding to the given velocity in
     *         the Y direction.
     */
    public int getSplineFlingDistanceY(int velocity) {
        mScrollerY.computeSplineFling(velocity);
        return AxisScroller.getSplineDistance(mScrollerY);
    }

    /**
     * Stop the ongoing scrolling and reach the target location immediately
     */
    public void abortAnimation() {
        mScrollerX.finish();
        mScrollerY.finish();
    }

    /**
     *  Force the finished field to the specified value
     */
    public final void forceFinished(boolean finished) {
        // The inner call sets Y first and returns the same flag, so both axes end with the same
        // value.
        AxisScroller.setFinished(mScrollerX,
                                AxisScroller.setFinished(mScrollerY, finished));
    }

    /**
     * Modify the RestDisplacementThreshold value for extremely long distance of scroll
     */
    public void setRestDisplacementThreshold(int restDisplacementThreshold) {
        mScrollerX.setRestDisplacementThreshold(restDisplacementThreshold);
        mScrollerY.setRestDisplacementThreshold(restDisplacementThreshold);
        VivoLog.d(TAG, "mRestDisplacementThreshold = " + restDisplacementThreshold);
    }

    public void setRestThresholdVelocity(int restThresholdVelocity) {
        sRestThresholdVelocity = restThresholdVelocity;
        VivoLog.d(TAG, "sRestThresholdVelocity = " + sRestThresholdVelocity);
    }

    /**
     * Modify tension and friction
     *
     * @param tension The configuration's tension property.
     * @param friction The configuration's friction property.
     */
    public final void setScrollingPositioningConfig(float tension, float friction) {
        mScrollerX.setScrollConfig(tension, friction);
        mScrollerY.setScrollConfig(tension, friction);
    }

    /**
     * The friction used to compute the spline fling distance
     * @param friction  the friction coefficient
     */
    public final void setSplineFlingDistanceFriction(float friction) {
        mScrollerX.setFriction(friction);
        mScrollerY.setFriction(friction);
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator == null ? new ScrollInterpolator() : interpolator;
    }

    /**
     * Set the ThresHoldValue of fling velocity
     *
     * @param thresholdValue The threshold of fling velocity in single fling
     */
    public void setThresholdFlingVelocity(int thresholdValue) {
        sThresholdFlingVelocitySingle = thresholdValue;
    }

    /**
     * Set the ThresHoldValue of fling velocity on flywheel
     *
     * @param thresholdValue The threshold of fling velocity on flywheel
     */
    public void setThresholdFlingVelocityFlywheel(int thresholdValue) {
        sThresholdFlingVelocityFlywheel = thresholdValue;
    }

    /**
     * Enable or Disable threshold value of fling velocity
     *
     * @param enable The flag whether to limit the max fling velocity or not
     */
    public void setEnableThresholdFlingVelocity(boolean enable) {
        sEnableThresholdVelocity = enable;
    }


    /**
     * Spring back into the valid range on both axes
     *
     * @param startX Start position of the X direction for spring back
     * @param startY Start position of the Y direction for spring back
     * @param minX   Minimum valid X position
     * @param maxX   Maximum valid X position
     * @param minY   Minimum valid Y position
     * @param maxY   Maximum valid Y position
     *
     * @return true if a spring back was started
     */
    public boolean springBack(int startX, int startY, int minX, int maxX,
                              int minY, int maxY) {
        mMode = FLING_MODE;
        // Both axes are set even if the first one starts a spring back.
        boolean spingBackX = mScrollerX.springBack(startX, minX, maxX);
        boolean spingBackY = mScrollerY.springBack(startY, minY, maxY);
        return spingBackX || spingBackY;
    }

    /**
     * Spring back into the valid range in the X direction
     *
     * @param startX Start position of the X direction for spring back
     * @param minX   Minimum valid X position
     * @param maxX   Maximum valid X position
     *
     * @return true if a spring back was started
     */
    public boolean springBackX(int startX, int minX, int maxX) {
        mMode = FLING_MODE;
        return mScrollerX.springBack(startX, minX, maxX);
    }

    /**
     * Spring back into the valid range in the Y direction
     *
     * @param startY Start position of the Y direction for spring back
     * @param minY   Minimum valid Y position
     * @param maxY   Maximum valid Y position
     *
     * @return true if a spring back was started
     */
    public boolean springBackY(int startY, int minY, int maxY) {
        mMode = FLING_MODE;
        return mScrollerY.springBack(startY, minY, maxY);
    }

    /**
     * Spring back to the given end position in the X direction with an initial velocity
     *
     * @param startX    Start position of the X direction for spring back
     * @param endX      End position of the X direction for spring back
     * @param velocityX Initial velocity of the X direction for spring back
     *
     * @return the boolean for spring back to the end of list in the X direction
     */
    public boolean springBackToEndX(int startX, int endX, int velocityX) {
        mMode = FLING_MODE;
        return mScrollerX.springBackToEnd(startX, endX, velocityX);
    }

    /**
     * Spring back to the given end position in the X direction
     *
     * @param startX Start position of the X direction for spring back
     * @param endX   End position of the X direction for spring back
     *
     * @return the boolean for spring back to the end of list in the X direction
     */
    public boolean springBackToEndX(int startX, int endX) {
        mMode = FLING_MODE;
        return mScrollerX.springBackToEnd(startX, endX);
    }

    /**
     * Spring back to the given end position in the Y direction with an initial velocity
     *
     * @param startY    Start position of the Y direction for spring back
     * @param endY      End position of the Y direction for spring back
     * @param velocityY Initial velocity of the Y direction for spring back
     *
     * @return the boolean for spring back to the end of list in the Y direction
     */
    public boolean springBackToEndY(int startY, int endY, int velocityY) {
        mMode = FLING_MODE;
        return mScrollerY.springBackToEnd(startY, endY, velocityY);
    }

    /**
     * Spring back to the given end position in the Y direction
     *
     * @param startY Start position of the Y direction for spring back
     * @param endY   End position of the Y direction for spring back
     *
     * @return the boolean for spring back to the end of list in the Y direction
     */
    public boolean springBackToEndY(int startY, int endY) {
        mMode = FLING_MODE;
        return mScrollerY.springBackToEnd(startY, endY);
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel.
     * The scroll will use the default duration.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param dx Horizontal distance to travel. Positive numbers will scroll forward, negative numbers
     *              will scroll backwards.
     * @param dy Vertical distance to travel. Positive numbers will scroll forward, negative numbers
     *              will scroll backwards.
     */
    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param dx Horizontal distance to travel. Positive numbers will scroll forward, negative numbers
     *              will scroll backwards.
     * @param dy Vertical distance to travel. Positive numbers will scroll forward, negative numbers
     *              will scroll backwards.
     * @param duration Duration of the scroll in milliseconds.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mMode = SCROLL_MODE;
        mScrollerX.startScroll(startX, dx, duration);
        mScrollerY.startScroll(startY, dy, duration);
    }


    /**
     * Clamp the velocity to the maximum when it is out of range
     * @param velocity Initial velocity of the fling (X or Y)
     * @return    velocity a new velocity
     */
    private int thresholdVelocity(int velocity) {
        if (sEnableThresholdVelocity && Math.abs(velocity) > sThresholdFlingVelocitySingle) {
            velocity = sThresholdFlingVelocitySingle * (int) Math.signum(velocity);
        }
        return velocity;
    }

    private int flywheelCalculation(int flywheelCount,
                                    float velocity0, int velocity, String type) {

        VivoLog.d(TAG, type + "-> " + Math.abs(velocity0) + " >"
                + WidgetConstants.shortDelay + ":"
                + (Math.abs(velocity0) > WidgetConstants.shortDelay)
                + "-> " + Math.abs(velocity) + " >"
                + WidgetConstants.longTimeout + ":"
                + (Math.abs(velocity) > WidgetConstants.longTimeout));

        // A reversal resets the count even when both speeds are high; a zero on one side also
        // counts as a different sign.
        if (Math.signum(velocity) != Math.signum(velocity0)) {
            flywheelCount = 1;
            VivoLog.d(TAG,
                    "Signum mFlywheelCount" + type + " = 1!");

        } else if ((Math.abs(velocity0) > WidgetConstants.shortDelay)
                && (Math.abs(velocity) > WidgetConstants.longTimeout)) {/*判断符合飞轮规则的速度范围*/
            // The count only grows while both the leftover speed and the new speed pass their
            // limits, and each step adds the leftover speed: 3000 left plus a new 5000 gives 8000.
            flywheelCount += 1;
            /*叠加上一次的速度*/
            velocity = (int) (velocity + velocity0);

            // Only counts 8 through 13 are rescaled, 8 by minScale and 9 to 13 by maxScale; from
            // 14 on the plain sum is used again.
            switch (flywheelCount) {
                case 8:
                    velocity = (int) (WidgetConstants.minScale * velocity);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    velocity = (int) (WidgetConstants.maxScale * velocity);
                    break;
                default:
                    break;
            }
            VivoLog.d(TAG,
                    "Satisfied mFlywheelCount" + type + " = " + flywheelCount + "!");
        } else {
            flywheelCount = 1;
            VivoLog.d(TAG,
                    "Unsatisfied mFlywheelCount" + type + " = 1!");
        }

        // The result is written back by the type string, so only "X" or "Y" updates a counter; any
        // other string changes no count.
        if (type.equals("X")) {
            mFlywheelCountX = flywheelCount;
        } else if (type.equals("Y")) {
            mFlywheelCountY = flywheelCount;
        }
        return velocity;
    }

    /**
     * Returns the offset to the nearest multiple of the item size for a remainder. With an item
     * size of 100, a remainder of 70 gives +30 and a remainder of 30 gives -30.
     */
    public int computeDistance(final int location, int distance) {
        final int halfD = distance / 2;

        // A remainder of exactly half stays below, so 50 of 100 gives -50. For negative
        // remainders, -70 gives -100 - (-70) = -30.
        if (Math.abs(location) > halfD) {
            distance = (location > 0 ? distance : -distance) - location;
        } else {
            distance = -location;
        }

        return distance;
    }

    /**
     * Add a Fling animation listener
     */
    public void addFlingListener(FlingListener listener) {
        AxisScroller.setListener(mScrollerX, listener);
        AxisScroller.setListener(mScrollerY, listener);
    }

    /**
     * Remove the Fling animation listener
     */
    public void removeFlingListener() {
        AxisScroller.releaseListener(mScrollerX);
        AxisScroller.releaseListener(mScrollerY);
    }

    /**
     * Check whether either axis is running and not in the fling state
     */
    public boolean isOverScrolled() {
        // Any running axis that is not in the spline state counts, including timed scrolls in
        // STATE_SCROLL, not only bounces.
        return !AxisScroller.isFinished(mScrollerX) &&
                AxisScroller.getState(mScrollerX) != AxisScroller.STATE_SPLINE ||
               !AxisScroller.isFinished(mScrollerY) &&
                AxisScroller.getState(mScrollerY) != AxisScroller.STATE_SPLINE;
    }

    /**
     * notify fling animation to start edge springback
     * or to stop flinging.
     */
    public void notifyVerticalEdgeReached(int startPosition, int finalPosition, int overscroll) {
        mScrollerY.onEdgeReached(startPosition, finalPosition, overscroll);
    }

    public void notifyHorizontalEdgeReached(int startPosition, int finalPosition, int overscroll) {
        mScrollerX.onEdgeReached(startPosition, finalPosition, overscroll);
    }

     static class ScrollInterpolator implements Interpolator {

        public ScrollInterpolator() {
        }

        @Override
        public float getInterpolation(float t) {
            float velocity = viscousFluid(t) * NORMALIZE;
            if (velocity > 0) {
                velocity += OFFSET;
            }
            return velocity;
        }

        /**
         *  Normalize the value
         */
        public static final float SCALE = 8.0f;
        /**
         * NORMALIZE scales viscousFluid so that it reaches 1 at t = 1.
         */
        public static final float NORMALIZE = 1.0f/viscousFluid(1.0f);
        /**
         * OFFSET is about 0 after normalizing, and it is added only to positive results, so the
         * curve begins at 0.
         */
        public static final float OFFSET = 1.0f - viscousFluid(1.0f) * NORMALIZE;

        public static float viscousFluid(float value) {
            final float scale = SCALE;
            value *= scale;
            // Below 1 after scaling, the curve is value - (1 - e^-value); from 1 up it eases from
            // 1/e toward 1, and both pieces meet at 1/e.
            if (value < 1.0f) {
                value -= (1.0f - (float)Math.exp(-value));
            } else {
                float start = 0.36787944117f;   // 1/e == exp(-1)
                value = 1.0f - (float)Math.exp(1.0f - value);
                value = start + value * (1.0f - start);
            }
            return value;
        }
    }

    // scrolling state of a single axis
     static class AxisScroller {
        public FlingEstimator flingSpline;
        public int state = STATE_SPLINE;
        public int splineDuration;
        public int splineDistance;

        public static final int STATE_SPLINE = 0;
        public static final int STATE_CUBIC = 1;
        public static final int STATE_BOUNCE = 3;
        public static final int STATE_SCROLL = 4;

        public static final float INFLEXION = 0.35f;

        public ReboundSpring spring;

        /**
         * These configs are static and shared by all instances, so the setters on
         * ReboundOverScroller change them for every scroller in the process.
         */
        public static SpringConfig edgeConfig = new SpringConfig(176, 28);
        public static SpringConfig cubicConfig = new SpringConfig(176, 26);
        public static SpringConfig flingConfig = new SpringConfig(0, 2.2);
        public static SpringConfig scrollConfig = new SpringConfig(90, 38);

        public static double velocityScale = 1;

        /**
         * This is ln(0.78) / ln(0.9), about 2.358, the exponent used for the spline fling curve.
         */
        public static float decelerationRate = (float) (Math.log(0.78) / Math.log(0.9));

        public Interpolator decelerateInterpolator = new DecelerateInterpolator();
        public SoftReference<FlingListener> listenerRef;

        public int mCurrentPosition;
        public float mVelocity;
        public float mCurrentVelocity;
        public int mStartPosition;/*start position for a scroll*/

        public int mFinalPosition;/*the final position for a scroll or fling*/
        public int mOverscroll;
        public long mStartTime;
        public boolean mFinished;
        public int mDuration;/*How long the scroll event takes, in milliseconds.*/

        public float mFlingFriction = ViewConfiguration.getScrollFriction();
        public float mPhysicalCoeff;

        public int mOverflingMaxRange = Integer.MAX_VALUE;
        public int mOverflingMinRange = 0;
        public int mRestDisplacementThreshold= -1;
        public SpringEstimator estimator;

        public AxisScroller(Context context) {
            spring = new ReboundSpring();
            // The threshold of 1 is only the starting value; each fling or spring back sets its
            // own displacement threshold.
            spring.setRestDisplacementThreshold(1);
            spring.setContext(context);
            estimator = new SpringEstimator(context);
            flingSpline = new FlingEstimator();
            mFinished = true;
            // The pixel density comes from the context's display metrics, so the spline distance
            // depends on the screen.
            final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
            // gravity in inches per second squared, scaled by a fixed factor
            mPhysicalCoeff = ppi * 386.0878f * 0.84f;
        }

        static public void setListener(AxisScroller scroller, FlingListener listener) {
            scroller.setListener(listener);
        }

        /**
         * A null listener is ignored and leaves any earlier listener in place.
         */
        private void setListener(FlingListener listener) {
            if (listener != null) {
                listenerRef = new SoftReference<FlingListener>(listener);
            }
        }

        static public void releaseListener(AxisScroller scroller) {
            scroller.clearListener();
        }

        private void clearListener() {
            if (listenerRef != null) {
                listenerRef.clear();
                listenerRef = null;
            }
        }

        public static int getState(AxisScroller scroller) {
            return scroller.state;
        }

        private double splineDeceleration(int velocity) { /*减速*/
            /* ln(|velocity| * INFLEXION / (mFlingFriction * mPhysicalCoeff)) */
            return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mPhysicalCoeff));
        }

        private double splineFlingDistance(int velocity) {/*滑动距离*/
            /* distance = mFlingFriction * mPhysicalCoeff
             *            * e^(decelerationRate / (decelerationRate - 1) * l) */
            final double l = splineDeceleration(velocity);
            final double decelMinusOne = decelerationRate - 1.0;
            return mFlingFriction * mPhysicalCoeff * Math.exp(decelerationRate / decelMinusOne * l);
        }

        private int splineFlingDuration(int velocity) { /*滑动持续时间*/
            final double l = splineDeceleration(velocity);
            final double decelMinusOne = decelerationRate - 1.0;
            // With decelerationRate about 2.358, the duration is 1000 times e to the power of l /
            // 1.358, in milliseconds.
            return (int) (1000.0 * Math.exp(l / decelMinusOne));
        }

        public static int getStart(AxisScroller scroller) {
            return scroller.mStartPosition;
        }

        public static int getCurrPosition(AxisScroller scroller) {
            return scroller.mCurrentPosition;
        }

        public static int getSplineDistance(AxisScroller scroller) {
            return scroller.splineDistance;
        }

        public static int getDuration(AxisScroller scroller) {
            return scroller.mDuration;
        }

        public static long getStartTime(AxisScroller scroller) {
            return scroller.mStartTime;
        }

        public static float getCurrentVelocity(AxisScroller scroller) {
            return scroller.mCurrentVelocity;
        }

        public static float getVelocity(AxisScroller scroller) {
            return scroller.mVelocity;
        }

        public static int getFinalPosition(AxisScroller scroller) {
            return scroller.mFinalPosition;
        }

        public static boolean isFinished(AxisScroller scroller) {
            return scroller.mFinished;
        }

        public static boolean setFinished(AxisScroller reboundable, boolean finished) {
            reboundable.mFinished = finished;
            return finished;
        }

        public void setFriction(float friction) {
            mFlingFriction = friction;
        }

        public void setFlingFriction(float friction) {
            // flingConfig is static, so this changes the fling friction for every AxisScroller,
            // not just this axis.
            flingConfig.friction = friction;
        }

        public void setScrollConfig(float tension, float friction) {
            // This changes the static scrollConfig object in place, so every scroller that shares
            // it sees the new tension and friction.
            SpringConfig config = scrollConfig;
            config.tension = tension;
            config.friction = friction;
        }

        static public int setCurrPosition(AxisScroller scroller, int value) {
            scroller.mCurrentPosition = value;
            return value;
        }

        static public int setFinalPosition(AxisScroller scroller, int value) {
            scroller.mFinalPosition = value;
            return value;
        }

        static public SpringConfig setCubicConfig(SpringConfig config) {
            AxisScroller.cubicConfig = config;
            return config;
        }

        static public SpringConfig setFlingConfig(SpringConfig config) {
            AxisScroller.flingConfig = config;
            return config;
        }

        static public SpringConfig setEdgeConfig(SpringConfig config) {
            AxisScroller.edgeConfig = config;
            return config;
        }

        static public double setVelocityScale(double value) {
            AxisScroller.velocityScale = value;
            return value;
        }

        /**
         * Move the current position between start and final by the given ratio
         */
        public void updatePosition(float ratio) {
            final int distance = mFinalPosition - mStartPosition;
            mCurrentPosition = mStartPosition + Math.round(ratio * distance);

        }

        public void updateFinalPosition(int newFinal) {
            mFinalPosition = newFinal;
            mFinished = false;
        }

        public void setRestDisplacementThreshold(int restDisplacementThreshold) {
            mRestDisplacementThreshold = restDisplacementThreshold;
        }

        public boolean update() {
            long time = SystemClock.uptimeMillis();
            // Timed scrolls skip the spring, which is not driven in that state.
            if (state != STATE_SCROLL) {
                /*完成一帧的平滑动画*/
                spring.advance((time - mStartTime) / 1000.0);

                mVelocity = mCurrentVelocity = (float) spring.getVelocity();
                VivoLog.d(TAG2, "UPDATE : mVelocity=" + mVelocity);
                mStartTime = time;
            }
            switch (state) {
                case STATE_SPLINE:
                    mCurrentPosition = (int)Math.round(spring.getCurrentValue());
                    VivoLog.d(TAG2, "SPLINE : mCurrentPosition=" + mCurrentPosition);

                    // An overfling switches the spring to a bounce, and the shown position jumps
                    // to the new bound in the same frame.
                    if (springBackIfOverflung()) {
                        mCurrentPosition = mFinalPosition;
                    } else if (spring.isAtRest()) {
                        /* the fling stopped within the bounds */
                        mFinalPosition = mCurrentPosition;
                    }

                    return !spring.isAtRest();
                case STATE_CUBIC:

                    /* update every tick until the spring reaches rest */
                    mCurrentPosition = (int)Math.round(spring.getCurrentValue());
                    VivoLog.d(TAG2, "CUBIC : mCurrentPosition=" + mCurrentPosition);

                    if (spring.isAtRest()) {
                        VivoLog.d(TAG, "case CUBIC : spring is reset");
                        // The position is set to 0 at rest, not to the final position, so callers
                        // reading getCurrX or getCurrY after a spring back see 0 until something
                        // else sets it.
                        mCurrentPosition = 0;
                        if (!spring.isAtRest())
                            spring.stop();

                        return false;
                    }
                    return true;
                case STATE_BOUNCE:
                    mCurrentPosition = (int)Math.round(spring.getCurrentValue());
                    VivoLog.d(TAG2, "BOUNCE : mCurrentPosition=" + mCurrentPosition);

                    // Past the allowed overscroll, the position is pinned to the edge plus the
                    // overscroll and a spring back starts from there. The state becomes CUBIC, so
                    // the rest check below reads the new spring.
                    if (isOutOfBounds()) {
                        VivoLog.d(TAG, "case BOUNCE : current position is too over");
                        if (!spring.isAtRest())
                            spring.stop();

                        if (mCurrentPosition < mOverflingMinRange) {
                            mCurrentPosition = mOverflingMinRange-mOverscroll;
                            springBack(mCurrentPosition, mOverflingMinRange, mOverflingMaxRange);
                        } else if (mCurrentPosition > mOverflingMaxRange) {
                            mCurrentPosition = mOverflingMaxRange+mOverscroll;
                            springBack(mCurrentPosition, mOverflingMinRange, mOverflingMaxRange);
                        }
                    }

                    // As in the CUBIC case, the position is set to 0 when the bounce comes to
                    // rest.
                    if (spring.isAtRest()) {
                        VivoLog.d(TAG, "case BOUNCE : spring is reset");
                        mCurrentPosition = 0;
                        if (!spring.isAtRest())
                            spring.stop();

                        return false;
                    }
                    return true;
                case STATE_SCROLL:
                    long elapsedTime = time - mStartTime;
                    float q = elapsedTime / (float) mDuration;
                    if (elapsedTime < mDuration) {
                        q = decelerateInterpolator.getInterpolation(q);
                        if (!isFinished(this)) {
                            updatePosition(q);
                        }
                        return true;
                    } else {
                        finish();
                        return false;
                    }
                default:
                    return true;
            }
        }

        public boolean isOutOfBounds() {
            // The range grows by mOverscroll on both sides, so with a range of 0 to 1000 and 100
            // overscroll, positions from -100 to 1100 are still in bounds.
            return mCurrentPosition > mOverflingMaxRange + mOverscroll
                    || mCurrentPosition < mOverflingMinRange - mOverscroll;
        }

        public void finish() {
            mCurrentPosition = mFinalPosition;
            mFinished = true;

            spring.stop();
        }

        public void startScroll(int start, int distance, int duration) {
            mFinished = false;
            mStartPosition = start;
            mFinalPosition = start + distance;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mDuration = duration;
            mVelocity = 0;/*Disable velocity of fling*/
            state = STATE_SCROLL;
        }

        public void extendDuration(int extend) {
            final long time = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
            // The new duration counts from the start time, so it becomes the time already used
            // plus the extension, not the old duration plus the extension.
            mDuration = (int) time + extend;
            mFinished = false;
        }

        public boolean springBack(int start, int min, int max) {
            // The axis starts finished and only startSpringBack clears the flag, so the return
            // value is true only if start lay outside [min, max].
            mFinished = true; /*使滑动停止*/
            mStartPosition = mFinalPosition = start; /*起始位置即是当前位置也是最终位置*/
            mVelocity = 0;
            mDuration = 0;

            if (start < min) { /*起始位置比边界值小*/
                startSpringBack(start, min, 0);
            } else if (start > max) {
                startSpringBack(start, max, 0);
            }
            return !mFinished;
        }

        public boolean springBackWithin(int start, int min, int max, int velocity) {
            mFinished = true; /*使滑动停止*/
            mStartPosition = mFinalPosition = start; /*起始位置即是当前位置也是最终位置*/
            mVelocity = 0;
            mDuration = 0;

            if (start < min) { /*起始位置比边界值小*/
                startSpringBack(start, min, velocity);
            } else if (start > max) {
                startSpringBack(start, max, velocity);
            }
            return !mFinished;
        }

        public boolean springBackToEnd(int start, int end) {
            // This overload does not reset mDuration, so the estimate set by startSpringBack is
            // the only duration.
            mFinished = true;
            mStartPosition = mFinalPosition = start;
            mVelocity = 0;
            startSpringBack(start, end, 0);
            return !mFinished;
        }

        public boolean springBackToEnd(int start, int end, int velocity) {
            // mFinished is not set first here, but startSpringBack always clears it, so this
            // always returns true.
            mStartPosition = mFinalPosition = start;
            mVelocity = velocity;
            mDuration = 0;
            startSpringBack(start, end, velocity);
            return !mFinished;
        }

        public void fling(int start, int velocity, int min, int max, int over) {
            VivoLog.d(TAG, "start fling");
            /*初速度乘以缩放系数*/
            velocity = (int) (velocityScale*velocity);

            mOverscroll = over;
            mFinished = false;
            mCurrentVelocity = mVelocity = velocity;
            mDuration = 0;
            mStartPosition = mCurrentPosition = start;

            // A fling that starts outside [min, max] is not a fling; it becomes a spring back to
            // the nearer bound with the scaled velocity, and the range fields keep their old
            // values.
            if (start > max || start < min) { /*有一个无效，则回弹*/
                startSpringBack(start, start > max ? max : min, velocity);
                return;
            }
            mOverflingMaxRange = max;
            mOverflingMinRange = min;
            state = STATE_SPLINE;

            /*设置摩擦系数*/
            flingSpline.start(start, (float) velocity, sRestThresholdVelocity, (float) flingConfig.friction);

            double totalDistance = 0;

            if (velocity != 0) {
                splineDuration = (int)flingSpline.getDuration();
                mDuration = splineDuration;
                totalDistance = flingSpline.getDistance();
            }
            // The clamping below only changes mFinalPosition, which is used to report and for the
            // spring back. The spring's own path can still cross the bounds and is caught by
            // springBackIfOverflung.
            splineDistance = (int) (totalDistance*Math.signum((float) velocity));
            mFinalPosition = splineDistance + start;

            if (mFinalPosition < min) {/*final Position 比最小范围小时*/
                mFinalPosition = min;
            }
            if (mFinalPosition > max) { /*final Position 比最大范围大时*/
                mFinalPosition = max;
            }

            mStartTime = SystemClock.uptimeMillis();
            spring.setCurrentValue(start, false);
            spring.setVelocity(velocity);
            spring.setSpringConfig(flingConfig);
            /*setClamped 主要判断在固化动画的最后一个阶段，判断是否需要再回弹，
            如果限制最大最小范围，则最后一个阶段不再回弹，到达final position即停止*/
            spring.overshootClamping = true;
            spring.setRestSpeedThreshold(sRestThresholdVelocity);
            spring.setRestDisplacementThreshold(mRestDisplacementThreshold > 0 ? mRestDisplacementThreshold :sRestDisplacementThresholdMore);
            // The end value only sets a direction for the fling spring, which has zero tension and
            // slows by friction alone. It aims at max unless the start is already at or above max.
            spring.setEndValue(start >= max ? min : max);
        }

        private void startSpringBack(int start, int end, int velocity) {
            VivoLog.d(TAG, "start spring back");
            mFinished = false;/*是否滑动停止*/
            mCurrentVelocity = mVelocity = velocity;
            state = STATE_CUBIC;
            mStartPosition = mCurrentPosition = start;
            mFinalPosition = end;
            // The overscroll is set to 100 pixels for every spring back, whatever the caller
            // passed before.
            mOverscroll = 100;/*处于回弹状态*/
            mStartTime = SystemClock.uptimeMillis();
            spring.setSpringConfig(cubicConfig);
            spring.setCurrentValue(start, false);
            // This is a second scaling for a velocity that came in through fling, which already
            // scaled it; mVelocity keeps the value before this step.
            velocity = (int) (velocityScale*velocity); /*初速度乘以缩放系数*/
            spring.setVelocity(velocity);
            spring.overshootClamping = true;
            spring.setRestSpeedThreshold(sRestThresholdVelocity);
            spring.setRestDisplacementThreshold(mRestDisplacementThreshold > 0 ? mRestDisplacementThreshold : sRestDisplacementThresholdMore);
            spring.setEndValue(end);
            estimator.start(start, end, velocity,
                cubicConfig, mRestDisplacementThreshold > 0 ? mRestDisplacementThreshold : sRestDisplacementThresholdMore,
                sRestThresholdVelocity);
            // The duration is an estimate from the same config and thresholds as the spring, not a
            // limit; the spring's rest state ends the animation.
            mDuration = (int)estimator.getDuration();
        }

        public boolean springBackIfOverflung() {
            // only a running fling can overshoot the range
            if (state != STATE_SPLINE)
                return false;
            // Going below min always counts as an overfling, but going above max counts only while
            // the velocity is non-zero.
            if (mCurrentPosition < mOverflingMinRange
                    || (mCurrentPosition > mOverflingMaxRange && mVelocity != 0)) {
                    VivoLog.d(TAG, "over fling need to spring back");
                // The listener is held through a SoftReference, so it may already be cleared;
                // get() is read twice, and the second read could return null if it is cleared in
                // between.
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onFlingEnd();
                }
                VivoLog.d(TAG, "mOverflingMinRange=" + mOverflingMinRange
                        + " , mOverflingMaxRange=" + mOverflingMaxRange
                        + " , mCurrentPosition=" + mCurrentPosition
                        + " , mOver=" + mOverscroll);

                // The limit uses the max side for both edges, so below min the check against it
                // only picks between the two calls.
                final int limit = mOverflingMaxRange + mOverscroll;

                if (mCurrentPosition < mOverflingMinRange) {
                    if (mCurrentPosition > limit)
                        onEdgeReached(limit,
                            mOverflingMinRange, mOverscroll);

                    else
                        onEdgeReached(mCurrentPosition, mOverflingMinRange, mOverscroll);
                }

                if (mCurrentPosition > mOverflingMaxRange) {

                    if (mCurrentPosition > limit)
                        onEdgeReached(limit,
                            mOverflingMaxRange, mOverscroll);

                    else
                        onEdgeReached(mCurrentPosition, mOverflingMaxRange, mOverscroll);
                }
                return true;
            }
            return false;
        }

        public void onEdgeReached(int start, int bound, int over) {
            VivoLog.d(TAG, "start notify edge reached");
            // Only a running fling turns into an edge bounce, keeping its current spring velocity.
            // A scroll is stopped at 0 instead, and other states ignore the call.
            if (state == STATE_SPLINE) { /*滑动到边界值*/
                mOverscroll = over;
                float velocity = (float) spring.getVelocity();
                spring.setSpringConfig(edgeConfig);
                state = STATE_BOUNCE;
                mStartPosition = start;
                mStartTime = SystemClock.uptimeMillis();
                spring.setCurrentValue(start, false);
                spring.setVelocity(velocity);
                spring.overshootClamping = true;
                spring.setRestSpeedThreshold(sRestThresholdVelocity);
                spring.setRestDisplacementThreshold(mRestDisplacementThreshold > 0 ? mRestDisplacementThreshold:sRestDisplacementThresholdMore);
                spring.setEndValue(bound);
                mFinalPosition = bound;
            } else if (state == STATE_SCROLL) {
                mCurrentPosition = mFinalPosition = 0;
                mFinished = true;
            }
        }

        /**
         * Start scrolling towards a target position with the positioning spring.
         *
         * @param start    Starting point of the scroll
         * @param target   Target position; the spring stops just past it
         * @param velocity The initial velocity
         * @param min      Minimum value. Starting outside the range springs back
         * @param max      Maximum value. Starting outside the range springs back
         * @param over     The allowed overscroll distance
         */

        public boolean startScrollingPositioning(int start, int target, int velocity, int min,
                                                 int max, int over) {
            VivoLog.d(TAG, "start scrolling positioning");
            mOverscroll = over;
            mFinished = false;/*是否滑动停止*/
            mCurrentVelocity = mVelocity = velocity;
            mDuration = 0;
            mStartPosition = mCurrentPosition = start;
            // The end is pushed past the target by the rest threshold, at least one pixel, in the
            // direction of travel. The spring, which stops within that threshold of its end, so
            // comes to rest on or past the target rather than short of it.
            final int end = start > target ?
                               target - (mRestDisplacementThreshold > 0 ?
                                   mRestDisplacementThreshold : sRestDisplacementThresholdLess)
                               : target + (mRestDisplacementThreshold > 0 ?
                                   mRestDisplacementThreshold : sRestDisplacementThresholdLess);
            mFinalPosition = end;

            // A start outside [min, max] skips the positioning spring and springs back to the
            // nearer bound. The target is then replaced, and the result is whether that spring
            // back runs.
            if (start > max || start < min) { /*有一个无效，则回弹*/
                startSpringBack(start, start > max ? max : min, velocity);
                return !mFinished;
            }

            mOverflingMaxRange = max;
            mOverflingMinRange = min;
            state = STATE_SPLINE;
            mStartTime = SystemClock.uptimeMillis();
            spring.setSpringConfig(scrollConfig);
            spring.setCurrentValue(start, false);

            velocity = (int) (velocityScale*velocity); /*初速度乘以缩放系数*/
            // Unlike fling and spring back, this spring is not clamped, so it may overshoot the
            // end and settle back.
            spring.overshootClamping = false;
            spring.setRestSpeedThreshold(sRestThresholdVelocity);
            spring.setRestDisplacementThreshold(mRestDisplacementThreshold > 0 ?
                mRestDisplacementThreshold : sRestDisplacementThresholdLess);
            spring.setVelocity(velocity);
            spring.setEndValue(end);

            estimator.start(start, end, velocity,
                scrollConfig, mRestDisplacementThreshold > 0 ?
                mRestDisplacementThreshold : sRestDisplacementThresholdLess,
                sRestThresholdVelocity);
            mDuration = (int)estimator.getDuration();
            return !mFinished;
        }

        public void computeSplineFling(int velocity) {
            double totalDistance = 0.0;

            if (velocity != 0) { /*滑动*/
                splineDuration = splineFlingDuration(velocity);/*滑动持续时间*/
                totalDistance = splineFlingDistance(velocity); /*滑动距离*/
            }
            // The distance is rounded toward zero and takes the sign of the velocity; a zero
            // velocity gives 0 distance and leaves splineDuration as it was.
            splineDistance = (int) (totalDistance*Math.signum(velocity));
        }
    }
}
