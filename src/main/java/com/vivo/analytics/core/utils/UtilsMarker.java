/*
 * Declares an empty final class holding no fields or methods.
 */
package com.vivo.analytics.core.utils;

public final class UtilsMarker {
}
