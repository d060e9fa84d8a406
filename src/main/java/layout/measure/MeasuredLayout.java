package layout.measure;

import numbertext.NumberChangeTask;

/**
 * Pairs the measured bounds with the span config they came from; both may be null.
 */
public class MeasuredLayout {
    private final BoundsPair bounds;
    private final NumberChangeTask.SpanConfig config;

    public MeasuredLayout(BoundsPair bounds, NumberChangeTask.SpanConfig config) {
        this.bounds = bounds;
        this.config = config;
    }

    public BoundsPair getBounds() {
        return bounds;
    }

    public NumberChangeTask.SpanConfig getConfig() {
        return config;
    }
}
