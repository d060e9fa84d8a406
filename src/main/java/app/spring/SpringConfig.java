/*
 * Holds the tension and friction pair that SpringEstimator.start clamps into stiffness and
 * damping.
 */
package app.spring;

public class SpringConfig {
    public double tension;
    public double friction;
    public static SpringConfig DEFAULT = new SpringConfig(176.0f, 26.0f);

    public SpringConfig(double tension, double friction) {
        this.tension = tension;
        this.friction = friction;
    }
}
