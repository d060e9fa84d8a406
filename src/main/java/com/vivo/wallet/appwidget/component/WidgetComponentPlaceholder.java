/*
 * Empty final class; it declares no members and holds no state.
 */
package com.vivo.wallet.appwidget.component;

public final class WidgetComponentPlaceholder {
}
