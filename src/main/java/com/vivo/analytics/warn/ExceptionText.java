package com.vivo.analytics.warn;

/**
 * Short text of a throwable for warn records: its class and message, and those of its cause.
 */
final class ExceptionText {
    private ExceptionText() {
    }

    static String format(Throwable t) {
        if (t == null) {
            // Empty text, not null, for a missing throwable.
            return "";
        }
        String text = t.getClass().getName() + ": " + t.getMessage();
        Throwable cause = t.getCause();
        // Only one level of cause is added. A cause that is the throwable itself is not repeated.
        return cause == null || cause == t ? text : text + "; cause " + cause.getClass().getName() + ": " + cause.getMessage();
    }
}
