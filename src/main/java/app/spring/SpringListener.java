/*
 * Declares one no-argument callback, onSpringUpdate, for implementers to supply.
 */
package app.spring;

public interface SpringListener {

    void onSpringUpdate();
}
