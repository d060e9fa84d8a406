/*
 * Declares a final class with no fields, methods or behavior.
 */
package net.zalrorix;

public final class DnsHelper {
}
