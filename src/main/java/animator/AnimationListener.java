/*
 * Receives animated values as they change and, optionally, one notice that the animation has
 * ended.
 */
package animator;

public interface AnimationListener<T> {
    void onUpdate(T value);
    default void onEnd(){}

}
