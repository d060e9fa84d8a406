/*
 * Base Handler that passes each message's what and obj, cast to T, to onMessage. It times the call
 * with a ThreadTimer, handing what, getName2() and isTimed() to its finish.
 */
package com.vivo.analytics.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class NamedHandler<T> extends Handler {
    private static final String TAG = "NamedHandler";

    private final ThreadTimer timer = new ThreadTimer();

    public NamedHandler() {
    }

    public NamedHandler(Looper looper) {
        super(looper);
    }

    protected abstract String getName2();

    protected boolean isTimed() {
        return true;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // restart records the start time without renaming the thread, because start skips renaming
        // for an empty name.
        timer.restart();
        // The cast is unchecked, so a wrong obj type only fails once it reaches the subclass's
        // onMessage.
        onMessage(msg.what, (T) msg.obj);

        timer.finish(msg.what, getName2(), isTimed());

        Thread.currentThread().getName();
    }

    protected abstract boolean onMessage(int what, T obj);
}
