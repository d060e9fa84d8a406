package com.torviria.core.utils;

import java.util.List;

/** Null-safe size and element access for lists and arrays. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * 0 for null, so callers can loop over the result without a null check.
     */
    public static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /** Null when the list is null or the index is out of range. */
    public static <T> T get(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    /**
     * 0 for a null array, matching size for lists.
     */
    public static int length(Object[] array) {
        return array == null ? 0 : array.length;
    }
}
