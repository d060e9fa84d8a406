/*
 * Reads two persisted debug system properties: a per-text effect switch that defaults to true, and
 * a frame limit that defaults to 60.
 */
package app.display;

import android.os.SystemProperties;

public class TimingHelper {
    public static boolean isPerTextEffectEnabled() {
        return SystemProperties.getBoolean("persist.debug.pertexteffect.switch", true);
    }

    public static int getFrameLimit() {
        return SystemProperties.getInt("persist.debug.systemeffect.frame.limit", 60);
    }
}
