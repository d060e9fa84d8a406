/*
 * Four log entry points: two debug forms, one error and one warning with a throwable.
 */
package com.vivo.analytics.database;

/**
 * Where the database helpers log.
 */
public interface DbLogger {
    void d(String tag, String msg);

    void d(String tag, String msg, Throwable t);

    void e(String tag, String msg);

    void warn(String tag, String msg, Throwable t);
}
