/*
 * Pairs measured text bounds with the NumberChangeTask.BaseSpanFactory that goes with them. Both
 * are stored as given and neither can be replaced after construction.
 */
package layout.measure;

import numbertext.NumberChangeTask;

public class MeasuredLayout {
    private final BoundsPair bounds;
    private final NumberChangeTask.BaseSpanFactory config;

    public MeasuredLayout(BoundsPair bounds, NumberChangeTask.BaseSpanFactory config) {
        this.bounds = bounds;
        this.config = config;
    }

    public BoundsPair getBounds() {
        return bounds;
    }

    public NumberChangeTask.BaseSpanFactory getConfig() {
        return config;
    }
}
