/*
 * Turns a change of number text on a TextView into staggered per-character animations. A factory
 * compares the old and new strings and builds SpanEffect objects: TimedEffectSpan for changed
 * characters, HighlightSpan for unchanged ones when clipping is on, and LocaleEffectSpan for
 * colons. NumberChangeTask sets the new text and resets every span. If any timed span exists, it
 * runs one FloatAnimator from the earliest start to the latest end, and each update advances the
 * timed spans by wall-clock time. DiffSpanFactory splits the text into measured segments and
 * chains their base times, so later segments start after earlier ones.
 */
package numbertext;

import animation.config.AnimConfig;
import app.display.DigitHelper;
import app.display.StringHelper;
import animator.AnimationListener;
import animator.FloatAnimation;
import animator.FloatAnimator;
import com.torviria.core.utils.LogUtils;
import com.torviria.widget.motiontext.effect.ColonSpanEffect;
import com.torviria.widget.motiontext.effect.NumberChangeEffect;
import layout.measure.BoundsPair;
import layout.measure.GravityHelper;
import layout.measure.MeasuredLayout;
import layout.measure.TextBounds;
import text.measure.HighlightEffect;

import android.os.Trace;
import android.text.Spannable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class NumberChangeTask {

    private final TextView textView;
    private final CharSequence text;
    private final List<SpanEffect> spans;
    private FloatAnimation<Float> animation;
    /**
     * The value is 0 before the first animation update, 1 once timed spans have a base time, and 2
     * after onEnd. When there are no timed spans, the value stays 0, so a later startEffect call
     * sets the text again.
     */
    private int state = 0;

    public NumberChangeTask(TextView textView, CharSequence oldSequence, CharSequence newSequence, SpanFactory factory, AnimConfig config) {
        this.textView = textView;
        CharSequence newText = StringHelper.wrapForRtl(textView, newSequence, config.isFitEnabled());
        CharSequence oldText = StringHelper.wrapForRtl(textView, oldSequence, config.isFitEnabled());
        this.text = newText;
        // This changes the caller's config before the spans are built, so the factory sees the new
        // edge mode.
        if (config.getEdgeMode() == 0 && null != newSequence && StringHelper.isEdgeText(newSequence.toString())) {
            config.setEdgeMode(1);
        }
        // Spans are built from the wrapped strings, so their character offsets refer to the text
        // that is actually set on the view.
        spans = factory.createSpans(textView, oldText.toString(), text.toString(), config);
    }

    private boolean hasTimedSpan() {
        for (SpanEffect span : spans) {
            if (span instanceof TimedEffectSpan) {
                return true;
            }
        }
        return false;
    }

    public void startEffect() {
        // Only a task that has not yet started animating may start.
        if (state != 0) return;

        // The text is set as SPANNABLE so that the cast of getText() to Spannable below holds.
        textView.setText(text, TextView.BufferType.SPANNABLE);

        // With no spans, the new text simply appears without any effect.
        if (spans == null || spans.isEmpty()) {
            return;
        }

        Spannable spannable = (Spannable) textView.getText();


        // Static effects such as highlights and colon spans need only one reset pass and a redraw,
        // with no animator.
        if (!hasTimedSpan()) {
            for (SpanEffect span : spans) {
                span.reset(spannable);
            }
            textView.invalidate();
            return;
        }

        // The loop finds the earliest start and the latest end among the timed spans. For example,
        // spans starting at 0 and 50 that each end 300 ms after their start give startTime 0 and
        // endTime 350.
        long startTime = Long.MAX_VALUE;
        long endTime = -1;
        for (SpanEffect span : spans) {
            if (span instanceof TimedEffectSpan) {
                TimedEffectSpan timedEffectSpan = (TimedEffectSpan) span;
                if (startTime > timedEffectSpan.getStart()) {
                    startTime = timedEffectSpan.getStart();
                }

                if (endTime < timedEffectSpan.getEnd()) {
                    endTime = timedEffectSpan.getEnd();
                }
            }
        }

        // The animator's own value is not used for progress. It only drives callbacks for this
        // many milliseconds, and each span computes its progress from the clock.
        long duration = endTime - startTime;
        FloatAnimation<Float> animation = new FloatAnimator(duration);
        animation.setListener(new AnimationListener<Float>() {
            @Override
            public void onUpdate(Float value) {
                // The base time is taken on the first update, not at start(), so span clocks begin
                // when frames actually start arriving.
                if (state == 0) {
                    long startTime = System.currentTimeMillis();
                    for (SpanEffect span : spans) {
                        if (span instanceof TimedEffectSpan) {
                            ((TimedEffectSpan) span).setBaseTime(startTime);
                        }
                    }
                    state = 1;
                    // Inside the anonymous listener, `this` is the listener, so the begin and end
                    // calls use the same cookie.
                    Trace.asyncTraceBegin(8L, "NumberChangeTask#tast_start", System.identityHashCode(this));
                }
                // The update loop touches only timed spans, because static spans were already
                // applied by reset.
                for (SpanEffect span : spans) {
                    if (span instanceof TimedEffectSpan) {
                        ((TimedEffectSpan) span).update(spannable);
                    }
                }
                textView.invalidate();
            }

            @Override
            public void onEnd() {
                // Every span, static ones included, gets finish, which places timed effects at
                // their final state.
                for (SpanEffect span : spans) {
                    span.finish(spannable);
                }
                state = 2;
                Trace.asyncTraceEnd(8L, "NumberChangeTask#tast_end", System.identityHashCode(this));
                if (LogUtils.DEBUG) {
                    LogUtils.d("NumberTest", " Number change task end");
                }
            }
        });

        // All spans are reset before start() so the view shows their starting state until the
        // first throttled update.
        for (SpanEffect span : spans) {
            span.reset(spannable);
        }
        animation.start();
        this.animation = animation;

    }

    /**
     * Animates one replaced substring. start is its delay in ms relative to the task's base time.
     * end adds the effect's elapsed value, read right after construction.
     */
    public static class TimedEffectSpan implements SpanEffect {
        private final NumberChangeEffect effect;
        private final long start;
        private final long end;
        /**
         * The value is -1 until setBaseTime runs. setBaseTime must be called before update, or the
         * elapsed time is measured from near the epoch.
         */
        private long startTime = -1;
        private boolean finished;

        public TimedEffectSpan(int offset, String oldChar, String newChar, long start, GravityHelper config) {
            this.start = start;
            this.effect = new NumberChangeEffect(offset, oldChar, newChar, config);
            this.end = start + effect.getElapsed();
        }

        @Override
        public void finish(Spannable text) {
            // The elapsed value is current time plus end, far beyond the span's own end.
            effect.setElapsed(System.currentTimeMillis() + getEnd());
            effect.applyTo(text, -1);
        }

        @Override
        public void reset(Spannable text) {
            effect.setElapsed(0);
            effect.applyTo(text, -1);
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /**
         * Elapsed time is measured from this span's absolute start. While it is negative, the span
         * is still in its delay, and the text is left untouched.
         */
        public void update(Spannable text) {
            if (finished) return;
            long now = System.currentTimeMillis() - startTime;
            if (now >= 0) {
                effect.setElapsed(now);
                effect.applyTo(text, -1);
            }
            if (now >= effect.getElapsed()) {
                finished = true;
            }
        }

        public void setBaseTime(long baseTime) {
            // For example, a base of 1000 and a start of 50 make update treat time 1050 as elapsed
            // 0.
            this.startTime = baseTime + start;
        }
    }

    /**
     * Marks an unchanged digit range. It applies only on reset and has no finish step.
     */
    public static class HighlightSpan implements SpanEffect {
        private final TextBounds bounds;
        private GravityHelper config;

        public HighlightSpan(TextBounds bounds, GravityHelper config) {
            this.bounds = bounds;
            this.config = config;
        }

        @Override
        public void finish(Spannable text) {

        }

        @Override
        public void reset(Spannable text) {
            HighlightEffect.applyEffectToDigits(text, bounds, config);
        }
    }

    public static class LocaleEffectSpan implements SpanEffect {
        private final ColonSpanEffect colonSpan;

        public LocaleEffectSpan(int location, Locale locale) {
            // The range covers the single character at location, both ends being the same index.
            this.colonSpan = new ColonSpanEffect(new int[]{location, location}, locale);
        }

        @Override
        public void finish(Spannable text) {

        }

        @Override
        public void reset(Spannable text) {
            this.colonSpan.applyTo(text);
        }
    }

    /**
     * Handles text made of several measured segments. Each layout gives bounds in the new text
     * (first) and the old text (second), plus the factory for that pair.
     */
    public static class DiffSpanFactory implements SpanFactory {

        private final List<MeasuredLayout> layouts = new ArrayList<>();

        public DiffSpanFactory(List<MeasuredLayout> measuredLayouts) {
            // The layouts are copied into this factory's own list, but the MeasuredLayout objects
            // themselves are shared.
            layouts.addAll(measuredLayouts);
        }

        @Override
        public List<SpanEffect> createSpans(TextView textView, String oldText, String newText, AnimConfig config) {
            List<SpanEffect> spans = new ArrayList<>();

            if (layouts.isEmpty()) {
                return spans;
            }

            // This is the running delay. Each segment's spans start after 50 ms per timed span
            // from the earlier segments. For example, a first segment with 3 timed spans makes the
            // second start at 150.
            long startTime = 0;
            for (MeasuredLayout measuredLayout : layouts) {
                BoundsPair boundsPair = measuredLayout.getBounds();
                BaseSpanFactory baseSpanFactory = measuredLayout.getConfig();
                TextBounds textBounds = boundsPair.getFirst();
                TextBounds textBounds2 = boundsPair.getSecond();
                // When fit is on, edge is on and the new text is bidi-wrapped, both bounds move
                // one character right. The segment factory's count grows by one, and that count
                // stays on the factory object across calls.
                if (config.isFitEnabled()) {
                    if (config.isEdgeEnabled() && StringHelper.isBidiWrapped(newText)) {
                        textBounds.shift(1);
                        textBounds2.shift(1);
                        baseSpanFactory.setCount(baseSpanFactory.getCount() + 1);
                    }
                }
                // A segment whose bounds fall outside either string is skipped and adds no delay.
                if (textBounds.fitsWithin(newText) && textBounds2.fitsWithin(oldText)) {
                    String text = newText.substring(textBounds.getStart(), textBounds.getEndExclusive());
                    String text2 = oldText.substring(textBounds2.getStart(), textBounds2.getEndExclusive());
                    baseSpanFactory.setBaseTime(startTime);
                    List<SpanEffect> spanList = baseSpanFactory.createSpans(textView, text2, text, config);
                    startTime += baseSpanFactory.computeDuration(spanList);
                    spans.addAll(spanList);
                }
            }

            return spans;
        }

    }

    public static class CharDiffFactory extends BaseSpanFactory {

        public CharDiffFactory() {
            super();
        }

        public CharDiffFactory(int offset) {
            super(offset);
        }

        /**
         * Compares the strings from the right. Each differing single character gets its own timed
         * span. The leftmost overlap is compared as one whole prefix, so extra leading characters
         * animate together. Spans start 50 ms apart, by the number of spans already in the list.
         */
        @Override
        public List<SpanEffect> createSpans(TextView textView, String oldText, String newText, AnimConfig config) {
            try {
                List<SpanEffect> spans = new ArrayList<>();
                int newGravity = config.getGravity();

                boolean clipTimeEnabled = config.isClipEnabled();
                // The two helpers differ only in their boolean flag. newConfig is used for the
                // prefix span and for highlights, and oldConfig for single-character changes.
                GravityHelper newConfig = new GravityHelper(newGravity, true, clipTimeEnabled);
                int oldGravity = config.getGravity();

                boolean oldClipTimeEnabled = config.isClipEnabled();
                GravityHelper oldConfig = new GravityHelper(oldGravity, false, oldClipTimeEnabled);

                newConfig.applyConfig(config);
                oldConfig.applyConfig(config);

                // The count set by DiffSpanFactory shifts every position produced here.
                int offset = this.offset + count;
                String old = oldText;
                String target = newText;

                // When both strings are negative, their leading minus is dropped and the offset
                // moves one position to the right.
                if (DigitHelper.isNegative(oldText) && DigitHelper.isNegative(newText)) {
                    old = oldText.substring(1);
                    target = newText.substring(1);
                    offset++;
                }

                // Bidi-wrapped text loses its first and last characters, and positions move one to
                // the right to skip the leading one.
                if (StringHelper.isBidiWrapped(newText)) {
                    offset++;
                    old = oldText.substring(1, oldText.length() - 1);
                    target = newText.substring(1, newText.length() - 1);
                }

                int oldLength = old.length();
                int newLength = target.length();
                // When exactly one side is negative, that side's compared length is reduced by one
                // character, its minus.
                if (!DigitHelper.isNegative(old) && DigitHelper.isNegative(target)) {
                    newLength--;
                } else if (!DigitHelper.isNegative(target) && DigitHelper.isNegative(old)) {
                    oldLength--;
                }
                // When the old side is at least as long, the walk covers the new length. The last
                // step compares whole prefixes. Example: "100" to "99" gives '0'→'9' at offset+1,
                // then the prefix "10"→"9" at offset. Example: "5" to "-5" gives newLength 1, so
                // the single prefix step maps "5"→"-5".
                if (oldLength >= newLength) {
                    for (int i = 1; i <= newLength; i++) {
                        String s2, s1;
                        int highlightOffset;
                        // When the prefixes match, highlightOffset 0 lets the start of the text be
                        // highlighted.
                        if (i == newLength) {
                            s1 = old.substring(0, old.length() - i + 1);
                            s2 = target.substring(0, target.length() - i + 1);
                            if (!isEqual(s1, s2)) {
                                // Here spans.size() also counts highlight spans, so each highlight
                                // adds 50 ms of delay to later changes.
                                spans.add(new TimedEffectSpan(offset, s1, s2, this.baseTime + spans.size() * 50, newConfig));
                                highlightOffset = -1;
                            } else {
                                highlightOffset = 0;
                            }
                        } else {
                            // Characters at the same distance from the right end are paired.
                            // Positions are measured against the new text.
                            s2 = String.valueOf(target.charAt(target.length() - i));
                            s1 = String.valueOf(old.charAt(old.length() - i));
                            if (!isEqual(s1, s2)) {
                                spans.add(new TimedEffectSpan(offset + target.length() - i, s1, s2, this.baseTime + spans.size() * 50, oldConfig));
                                highlightOffset = -1;
                            } else {
                                highlightOffset = target.length() - i;
                            }
                        }
                        // The highlight covers s2, which is one character except on the prefix
                        // step, where it is the whole prefix.
                        if (highlightOffset >= 0 && config.isClipEnabled()) {
                            TextBounds bounds = new TextBounds(offset + highlightOffset, offset + highlightOffset + s2.length() - 1);
                            spans.add(new HighlightSpan(bounds, newConfig));
                        }
                    }
                } else {
                    // The new side is longer, so only oldLength steps are taken. Example: "99" to
                    // "100" gives '9'→'0' at offset+2, then the prefix "9"→"10" at offset.
                    for (int i = 1; i <= oldLength; i++) {
                        String target2, old2;
                        int highlightOffset;
                        if (i == oldLength) {
                            target2 = target.substring(0, target.length() - i + 1);
                            old2 = old.substring(0, old.length() - i + 1);
                            if (!isEqual(old2, target2)) {
                                spans.add(new TimedEffectSpan(offset, old2, target2, this.baseTime + spans.size() * 50, newConfig));
                            }
                            // In this branch, an equal prefix is never highlighted.
                            highlightOffset = -1;
                        } else {
                            target2 = String.valueOf(target.charAt(target.length() - i));
                            old2 = String.valueOf(old.charAt(old.length() - i));
                            if (!isEqual(old2, target2)) {
                                spans.add(new TimedEffectSpan(offset + target.length() - i, old2, target2, this.baseTime + spans.size() * 50, oldConfig));
                                highlightOffset = -1;
                            } else {
                                highlightOffset = target.length() - i;
                            }
                        }
                        if (highlightOffset >= 0 && config.isClipEnabled()) {
                            TextBounds bounds = new TextBounds(offset + highlightOffset, offset + highlightOffset + target2.length() - 1);
                            spans.add(new HighlightSpan(bounds, newConfig));
                        }
                    }
                }
                return spans;

            } catch (NumberFormatException e) {
                // The fallback works on the original strings, with its own offset 0 and base time
                // 0.
                return new WholeReplaceFactory().createSpans(textView, oldText, newText, config);
            }
        }

        /**
         * The method is protected so subclasses can change what counts as an unchanged piece.
         */
        protected boolean isEqual(String old, String target) {
            return Objects.equals(old, target);
        }

    }

    /**
     * Pairs characters by position when the lengths match. It walks from the right, so the
     * rightmost change starts first. For example, "12:30" to "12:45" gives '0'→'5' at base+0, then
     * '3'→'4' at base+50, if clipping is off.
     */
    public static class SameLengthFactory extends BaseSpanFactory {
        @Override
        public List<SpanEffect> createSpans(TextView textView, String oldText, String newText, AnimConfig config) {
            if (oldText.length() != newText.length()) {
                // The empty list is immutable. DiffSpanFactory only copies from it, and
                // computeDuration gives 0 for it.
                return Collections.emptyList();
            }

            List<SpanEffect> spans = new ArrayList<>();
            int offset = this.offset + count;
            int newGravity = config.getGravity();
            boolean clipTimeEnabled = config.isClipEnabled();

            GravityHelper newConfig = new GravityHelper(newGravity, false, clipTimeEnabled);
            newConfig.applyConfig(config);

            for (int i = oldText.length() - 1; i >= 0; i--) {
                char oldChar = oldText.charAt(i);
                char newChar = newText.charAt(i);
                if (oldChar != newChar) {
                    String old = String.valueOf(oldChar);
                    String target = String.valueOf(newChar);
                    spans.add(new TimedEffectSpan(offset + i, old, target, this.baseTime + spans.size() * 50, newConfig));
                } else if (config.isClipEnabled()) {
                    TextBounds bounds = new TextBounds(offset + i, offset + i);
                    spans.add(new HighlightSpan(bounds, newConfig));
                }
            }

            //列表非空时才给冒号添加效果
            if (!spans.isEmpty()) {
                // Colon spans are appended after all the character spans, so they add no stagger
                // to those spans.
                Locale locale = StringHelper.getLocale(textView.getContext());
                for (int index = 0; index < newText.length(); index++) {
                    char newChar = newText.charAt(index);
                    if (':' == newChar) {
                        spans.add(new LocaleEffectSpan(offset + index, locale));
                    }
                }
            }

            return spans;
        }
    }

    public static class WholeReplaceFactory extends BaseSpanFactory {
        @Override
        public List<SpanEffect> createSpans(TextView textView, String oldText, String newText, AnimConfig config) {
            List<SpanEffect> spans = new ArrayList<>();
            GravityHelper newConfig = new GravityHelper(config.getGravity(), true, config.isClipEnabled());
            newConfig.applyConfig(config);
            // A single span replaces the whole text. It uses start 0 and this.offset, and ignores
            // count and baseTime.
            spans.add(new TimedEffectSpan(this.offset, oldText, newText, 0, newConfig));
            return spans;
        }
    }

    /**
     * Shared state for segment factories. offset is fixed at construction, while count and
     * baseTime are set from outside, mainly by DiffSpanFactory, before createSpans runs.
     */
    public static abstract class BaseSpanFactory implements SpanFactory {
        protected final int offset;

        protected int count;
        protected long baseTime;

        public BaseSpanFactory() {
            this(0);
        }

        /**
         * Each timed span adds 50 ms and other spans add nothing, so the order does not matter.
         * For example, 3 timed spans and 2 highlights give 150.
         */
        public long computeDuration(List<SpanEffect> spans) {
            long duration = 0;
            for (int index = spans.size() - 1; index >= 0; index--) {
                SpanEffect spanEffect = spans.get(index);
                if (spanEffect instanceof TimedEffectSpan) {
                    duration += 50;
                }
            }

            return duration;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setBaseTime(long baseTime) {
            this.baseTime = baseTime;
        }

        public BaseSpanFactory(int offset) {
            this.offset = offset;
        }
    }

    /**
     * Builds span effects for the given old and new substrings, with positions in the text set on
     * the view.
     */
    public interface SpanFactory {
        List<SpanEffect> createSpans(TextView textView, String oldText, String newText, AnimConfig config);
    }

    /**
     * reset applies the starting state before any animation, and is the only call for non-timed
     * effects. finish applies the final state when the animator ends.
     */
    public interface SpanEffect {
        void finish(Spannable text);

        void reset(Spannable text);
    }

}
