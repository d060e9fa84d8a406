package animator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Animates a float linearly from 0 to 1 over the given duration, passing frame-throttled values to
 * the listener.
 */
public class FloatAnimator implements FloatAnimation<Float> {

    private AnimationListener<Float> listener;

    private final FrameThrottler throttler = new FrameThrottler();
    private long duration;
    private ValueAnimator animator;


    public FloatAnimator(long duration) {
        this.duration = duration;
    }

    @Override
    public void setListener(AnimationListener<Float> listener) {
        this.listener = listener;
    }

    public Float[] getValues() {
        return new Float[]{0f, 1f};
    }

    @Override
    public void start() {
        // Every start builds a new animator, so calling start twice runs two independent
        // animations.
        animator = ValueAnimator.ofFloat(getValues()[0],getValues()[1]);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Ticks that arrive faster than the display refresh rate are dropped, except the
                // final one, so the listener sees at most about one value per frame.
                if (animation.getAnimatedFraction() < 1f && !throttler.shouldUpdate()) {
                    return;
                }
                Float progress = (Float) animation.getAnimatedValue();

                if (listener != null) listener.onUpdate(progress);
            }
        });
        // The listener fires onEnd once and this end callback is then removed, so it does not
        // fire again for this animator.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onEnd();
                    animation.removeListener(this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }



}
