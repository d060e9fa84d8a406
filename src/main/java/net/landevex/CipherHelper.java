/*
 * Declares a final class with no fields, methods or behavior.
 */
package net.landevex;

public final class CipherHelper {
}
