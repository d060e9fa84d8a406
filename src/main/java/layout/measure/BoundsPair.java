/*
 * Holds two TextBounds; MeasuredLayout stores one alongside a span factory. The references never
 * change, though each TextBounds can still be shifted.
 */
package layout.measure;

public class BoundsPair {
    private final TextBounds first;
    private final TextBounds second;

    public BoundsPair(TextBounds first, TextBounds second) {
        this.first = first;
        this.second = second;
    }

    public TextBounds getFirst() {
        return first;
    }

    public TextBounds getSecond() {
        return second;
    }
}
