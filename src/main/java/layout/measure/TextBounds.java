/*
 * An inclusive character range over text, normalized at construction so that start is at least 0
 * and end is at least start, with each correction logged.
 */
package layout.measure;

import com.torviria.core.utils.LogUtils;

public class TextBounds {
    private int start;
    private int end;

    public TextBounds(int start, int end) {
        if (start < 0) LogUtils.log("TextBounds", "Input start < 0, replace with 0.");
        this.start = Math.max(0, start);
        this.end = end;
        // Example: (-3, -5) becomes 0..0 and logs both messages; (2, 1) becomes 2..2.
        if (this.start > end) {
            this.end = this.start;
            LogUtils.log("TextBounds", "Input end < start, replace with start");
        }
    }

    /**
     * Moves both ends without re-checking, so a negative amount can push start below 0.
     */
    public void shift(int amount) {
        start += amount;
        end += amount;
    }

    public int getEnd() {
        return end;
    }

    /**
     * end is inclusive, so this adds one; bounds 2..4 give 5.
     */
    public int getEndExclusive() {
        return end + 1;
    }

    public int getStart() {
        return start;
    }

    /**
     * True when end is a valid index of text; a length of 5 allows end up to 4. start is not
     * checked.
     */
    public boolean fitsWithin(CharSequence text) {
        return text.length() - 1 >= end;
    }
}
