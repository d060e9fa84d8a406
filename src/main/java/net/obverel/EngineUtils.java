/*
 * Declares a final class with no fields, methods or behavior.
 */
package net.obverel;

public final class EngineUtils {
}
