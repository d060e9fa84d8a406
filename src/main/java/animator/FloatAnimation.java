/*
 * Contract for an animation that reports its values to a single listener once started.
 */
package animator;

public interface FloatAnimation<T> {
    void setListener(AnimationListener<T> listener);
    void start();


}
