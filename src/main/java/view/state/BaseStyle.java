/*
 * Empty class with no fields or methods; ViewState.getStyleRef declares it as its return type.
 */
package view.state;

public class BaseStyle {
}
