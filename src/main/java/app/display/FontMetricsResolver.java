/*
 * Fills a font metrics object from a default, working the default out from the text itself on API
 * 33 and later when none is given. Because the default is returned, a caller that passes it back
 * on the next call skips the measurement.
 */
package app.display;

import android.graphics.Paint;
import android.os.Build;
import android.text.BoringLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

public class FontMetricsResolver {
    public static Paint.FontMetricsInt resolveFontMetrics(Paint p, Paint.FontMetricsInt metrics, CharSequence text, Paint.FontMetricsInt defaultMetrics) {
        if (defaultMetrics == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                p instanceof TextPaint
        ) {
            // isBoring returns null for text that is not simple single-line text; then the default
            // stays null and the caller's metrics are left unchanged. The true argument asks for
            // fallback line spacing.
            BoringLayout.Metrics m = BoringLayout.isBoring(text.toString(), (TextPaint) p, TextDirectionHeuristics.LTR, true, null);
            if (m != null) {
                defaultMetrics = new Paint.FontMetricsInt();
                defaultMetrics.top = m.top;
                defaultMetrics.ascent = m.ascent;
                defaultMetrics.descent = m.descent;
                defaultMetrics.bottom = m.bottom;
                defaultMetrics.leading = m.leading;
            }
        }
        if (metrics != null && defaultMetrics != null) {
            metrics.top = defaultMetrics.top;
            metrics.ascent = defaultMetrics.ascent;
            metrics.descent = defaultMetrics.descent;
            metrics.bottom = defaultMetrics.bottom;
        }
        return defaultMetrics;
    }
}
