/*
 * Runs one HTTP request as a named task. execute asks the subclass for a request and enqueues it
 * on the client with the internal callback. In sync mode it then blocks the running thread on a
 * private monitor until the callback reports completion or the timeout passes. The callback routes
 * a response to onResponse or a failure to onError, then calls onRequestFinished with a result
 * code, which wakes the waiting thread and clears the requesting flag. When createRequest returns
 * null, nothing is sent and onRequestFinished gets CODE_NO_REQUEST directly.
 */
package com.vivo.analytics.task;

import android.os.SystemClock;

import com.vivo.analytics.core.http.HttpClient;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.network.Call;
import com.vivo.analytics.network.Callback;

import java.util.concurrent.TimeUnit;

public abstract class HttpRequestRunnable extends NamedRunnable {
    private static final String TAG2 = "HttpRequestRunnable";

    /**
     * Result codes handed to onRequestFinished: 2 follows onFailure, and 3 means createRequest
     * gave null so nothing was sent.
     */
    protected static final int CODE_SUCCESS = 0;
    protected static final int CODE_RETRY = 1;
    protected static final int CODE_ERROR = 2;
    protected static final int CODE_NO_REQUEST = 3;

    /**
     * Set at the start of execute and cleared in onRequestFinished, so in async mode isRunning
     * stays true after run returns, until the callback arrives.
     */
    private volatile boolean requesting = false;

    private HttpClient requester;
    private final boolean sync;

    /**
     * Monitor shared by the thread waiting in sendAndWait and the callback thread running
     * onRequestFinished; in sync mode finished is read and written under it.
     */
    private Object lock = new Object();

    private volatile boolean finished;

    private boolean shouldCache;

    private long timeoutMillis = TimeUnit.SECONDS.toMillis(60);

    public HttpRequestRunnable(HttpClient requester, String name, boolean sync, boolean shouldCache) {
        super(name);
        this.requester = requester;
        this.sync = sync;
        this.shouldCache = shouldCache;
    }

    @Override
    protected final void execute() {
        requesting = true;
        if (!sendAndWait()) {
            requesting = false;
            onRequestFinished(CODE_NO_REQUEST);
        }
    }

    @Override
    public final boolean isRunning() {
        return super.isRunning() || requesting;
    }

    protected final boolean sendAndWait() {
        HttpRequest request = createRequest();
        if (request != null) {
            // Enqueue comes before the wait; the finished flag lets a callback that fires before
            // wait starts be seen, so the thread does not sleep the full timeout.
            finished = false;
            requester.newCall(request, shouldCache).enqueue(listener);
            if (sync) {
                synchronized (lock) {
                    try {
                        // Negative timeouts are made positive, so -5000 waits 5000 ms; a result of
                        // 0 makes Object.wait block with no time limit until notified.
                        long max = Math.abs(getTimeoutMillis());
                        long st = 0;
                        if (Logger.DEBUG) {
                            st = SystemClock.elapsedRealtime();
                            Logger.d(TAG2, "sync http request wait max time: " + max
                                    + " ms");
                        }
                        if (!finished) {
                            lock.wait(max);
                        }
                        if (Logger.DEBUG) {
                            Logger.d(TAG2, "request use time : "
                                    + (SystemClock.elapsedRealtime() - st) + " ms");
                        }
                    } catch (Exception e) {
                        if (Logger.DEBUG) {
                            Logger.e(TAG2, "request wait exception! ", e);
                        } else {
                            Logger.e(TAG2, "request wait exception! " + e.getMessage());
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    protected abstract HttpRequest createRequest();

    protected long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Subclasses that override this must call super, or a sync caller stays blocked until its
     * timeout and isRunning stays true, because requesting is only cleared here.
     */
    protected void onRequestFinished(int requestCode) {
        if (Logger.DEBUG) {
            Logger.d(TAG2, "request finished requestCode: " + requestCode);
        }
        // In async mode nothing waits on the lock, so only requesting is cleared.
        if (sync) {
            synchronized (lock) {
                try {
                    finished = true;
                    lock.notifyAll();
                } catch (Exception e) {
                    if (Logger.DEBUG) {
                        Logger.e(TAG2, "request notifyAll exception! ", e);
                    } else {
                        Logger.e(TAG2, "request notifyAll exception! " + e.getMessage());
                    }
                }
            }
        }
        requesting = false;
    }

    private Callback<HttpResponse> listener = new Callback<HttpResponse>() {
        @Override
        public void onSuccess(Call<HttpResponse> call, HttpResponse response) {
            // A handled response finishes with code 0, an unhandled one with code 1.
            int f = onResponse(call, response) ? CODE_SUCCESS : CODE_RETRY;
            onRequestFinished(f);
        }

        @Override
        public void onFailure(Call<HttpResponse> call, Throwable th) {
            onError(call, th);
            onRequestFinished(CODE_ERROR);
        }
    };

    public abstract boolean onResponse(Call<HttpResponse> call, HttpResponse response);

    public abstract void onError(Call<HttpResponse> call, Throwable th);
}
