package com.vivo.wallet.appwidget.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

import app.util.RomUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The amount text rolls its changed digits from the old to the new value on the vendor ROM only. */
@RunWith(RobolectricTestRunner.class)
public class CustomMotionNumberTextViewTest {

    /** Records the strings a span draws, with the alpha it draws them in. */
    private static List<String> draw(ReplacementSpan span, Spanned text) {
        List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                // Each drawn string is recorded with the paint alpha it was drawn in, so a fading
                // digit can be told from a finished one.
                drawn.add(s + "@" + paint.getAlpha());
            }
        };
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);
        paint.setColor(Color.BLACK);
        // Full alpha, so a digit that has finished rolling is recorded as 255 and a fading one as
        // less.
        paint.setAlpha(255);
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        // Called in layout order, measure before draw, as the text view would call them.
        span.getSize(paint, text, start, end, null);
        span.draw(canvas, text, start, end, 0, 0, 60, 100, paint);
        return drawn;
    }

    /** RomUtils keeps the ROM it found for the process; later tests start from a plain ROM again. */
    @After
    public void forgetRom() {
        // Both fields must be reset: leaving either set lets the next test start on this test's
        // ROM.
        ReflectionHelpers.setStaticField(RomUtils.class, "osVersion", -1f);
        ReflectionHelpers.setStaticField(RomUtils.class, "osName", null);
    }

    @Test
    public void rollsChangedDigitsOnlyWhenTheRomAllows() {
        CustomMotionNumberTextView view = new CustomMotionNumberTextView(RuntimeEnvironment.getApplication(), null);
        view.setLayoutParams(new ViewGroup.LayoutParams(1000, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));

        // The first argument is the value the text ends on and the second the value it rolls from.
        // On a plain ROM the first is set as plain text, with no roll.
        view.animateNumber("¥12.50", "¥3.00", 1);
        assertEquals("¥12.50", view.getText().toString());
        assertFalse(view.getText() instanceof Spanned);

        // The ROM check reads these properties: version after a four-letter prefix, and the OS name.
        ShadowSystemProperties.override("ro.vivo.rom.version", "rom_16.0");
        ShadowSystemProperties.override("ro.vivo.os.name", "Funtouch");
        view.animateNumber("¥12.50", "¥3.00", 1);

        Spanned text = (Spanned) view.getText();
        assertEquals("¥12.50", text.toString());
        ReplacementSpan[] spans = text.getSpans(0, text.length(), ReplacementSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        // "¥3.00" is lined up as "¥03.00": the 1, 2 and 5 change, the rest stays.
        assertEquals(3, spans.length);
        assertEquals(Arrays.asList(1, 2, 4), Arrays.asList(text.getSpanStart(spans[0]),
                text.getSpanStart(spans[1]), text.getSpanStart(spans[2])));
        // While it rolls the old digit fades out and the new one fades in ...
        List<String> rolling = draw(spans[2], text);
        // Mid-roll each changed position draws two digits, old before new: 0 fading out, 5 fading
        // in.
        assertEquals(2, rolling.size());
        assertTrue(rolling.get(0).startsWith("0@") && rolling.get(1).startsWith("5@"));

        // Two seconds of main-looper time run the roll to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ... and when the roll is over only the new digit shows.
        assertEquals(Arrays.asList("5@255"), draw(spans[2], text));
    }
}
