/*
 * Empty class with no fields or methods; ViewState.getParentState declares it as its return type.
 */
package view.state;

public class BaseState {
}
