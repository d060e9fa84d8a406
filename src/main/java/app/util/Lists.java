/*
 * Wraps one element in an unmodifiable list, rejecting null.
 */
package app.util;

import java.util.List;

public final class Lists {
    public static List of(Object o) {
        return UnmodifiableLists.of(new Object[]{o});
    }
}
