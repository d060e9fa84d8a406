package spring;

/**
 * Told when a fling of ReboundOverScroller runs past its range and turns into a spring back.
 */
public interface FlingListener {
    /**
     * Implementations receive no position or velocity, only the moment the change happens.
     */
    void onFlingEnd();
}
