/*
 * Mutable position and velocity pair that SpringModel reuses for each result.
 */
package animation.spring;

public class SpringState {
    public float position;
    public float velocity;
}
