/*
 * Copies an array into a new list, throwing NullPointerException at the first null element, and
 * returns a read-only view of the copy.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class UnmodifiableLists {

    public static List of(Object[] obj) {
        List list = new ArrayList(obj.length);
        for (Object e : obj) {
            Objects.requireNonNull(e);
            list.add(e);
        }
        return Collections.unmodifiableList(list);
    }
}
