package spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spring interpolator clamps overshoot: its spring comes to rest on the end value instead of swinging past it. */
@RunWith(RobolectricTestRunner.class)
public class SpringInterpolatorTest {

    @Test
    public void clampedSpringEndsOnItsEndValueWithoutPassingIt() {
        // Stiffness 1500 at damping ratio 0.5: unclamped, this spring swings past 1 and back.
        SpringInterpolator interpolator = new SpringInterpolator(0, 1, 1500, 0.5f, 0);
        float value = 0;
        // Frames 1 to 59 of 60. None of them may pass 1.
        for (int frame = 1; frame < 60; frame++) {
            value = interpolator.getInterpolation(frame / 60f);
            assertTrue("frame " + frame + " at " + value, value <= 1);
        }
        // The value is already exactly 1 at frame 59, so the spring has come to rest before the
        // time runs out.
        assertEquals(1, value, 0);
    }
}
