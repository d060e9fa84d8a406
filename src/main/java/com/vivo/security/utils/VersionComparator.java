package com.vivo.security.utils;

public final class VersionComparator {
    private VersionComparator() {
    }

    /**
     * Compares dotted version numbers part by part ("1.0.9" < "1.1.0"); a missing or non-numeric
     * part counts as 0. Negative, zero or positive like Comparator.
     */
    public static int compare(String a, String b) {
        // split drops trailing empty parts, so "1.2." compares like "1.2", and "1.0" equals "1".
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(part(pa, i), part(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // Parts are trimmed first. "1.x" equals "1.0", and a part too large for int also
            // counts as 0.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
