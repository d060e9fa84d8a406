/*
 * Single-method callback taking one boolean, so a lambda can implement it.
 */
package view.state;

public interface StateChangeListener {

    void onStateChanged(boolean enabled);
}
