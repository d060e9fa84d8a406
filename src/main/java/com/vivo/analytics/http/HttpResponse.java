/*
 * Immutable result of one HTTP exchange, built only through the package-private factories create,
 * for a completed call, and createError, for a failed one. The server body is read as an integer
 * whose bits carry flags: bit 0 for success and bit 1 for retryable.
 */
package com.vivo.analytics.http;

import android.text.TextUtils;

import com.vivo.analytics.core.exception.HttpException;
import com.vivo.analytics.internal.log.Logger;

import java.util.Map;

public final class HttpResponse {

    private final static String TAG = "Response";

    /** HTTP status code of the response, -1 in the case of an exception. */
    public final int httpCode;

    /** Contents of the response payload from the server. */
    public final String response;

    /** Exception that occurred while processing the response. */
    public final HttpException error;

    /** Map of headers from the response payload. */
    public final Map<String, String> headers;
    public final int resultCode;

    public final int txBytes;
    public final int rxBytes;
    /**
     * Bit positions tested by isSuccess and isRetryable.
     */
    private static final int BIT_ZERO = 0;
    private static final int BIT_ONE = 1;

    private HttpResponse(int httpCode, String response, Map<String, String> headers, int resultCode, int txBytes, int rxBytes) {
        this.httpCode = httpCode;
        this.response = response;
        this.error = null;
        this.headers = headers;
        this.resultCode = resultCode;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
    }

    /**
     * The error is left null, so hasNoError is true and the flag bits come from the response text.
     */
    static HttpResponse create(int httpCode, String response, Map<String, String> headers,
                               int resultCode, int txBytes, int rxBytes) {
        return new HttpResponse(httpCode, response, headers, resultCode, txBytes, rxBytes);
    }

    public HttpException getError() {
        return error;
    }

    public boolean isSuccess() {
        return isBitSet(BIT_ZERO);
    }

    public boolean hasNoError() {
        return error == null;
    }

    public boolean isRetryable() {
        return isBitSet(BIT_ONE);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Http Response:");
        sb.append("[httpCode:").append(httpCode).append("]");
        sb.append("[response:").append(response).append("]");
        sb.append("[error:").append(error).append("]");
        sb.append("[txBytes:").append(txBytes).append("]");
        sb.append("[rxBytes:").append(rxBytes).append("]");

        return sb.toString();
    }

    static HttpResponse createError(HttpException error) {
        return new HttpResponse(error);
    }

    /**
     * Marks failure with httpCode -1, no body or headers and zero traffic, so getTotalBytes is 0
     * and both flag checks return false.
     */
    private HttpResponse (HttpException error) {
        this.httpCode = -1;
        this.response = null;
        this.error = error;
        this.headers = null;
        this.resultCode = 5;
        this.txBytes = 0;
        this.rxBytes = 0;
    }

    /**
     * Tests whether the given bit of the numeric response body is set.
     * */
    public boolean isBitSet(int position) {
        // Example: response "3" sets bits 0 and 1, so isSuccess and isRetryable are both true,
        // while "2" gives only retryable. A null, empty or non-numeric body, or any error, leaves
        // bit at 0, so every position reads false.
        int bit = 0;
        if (hasNoError() && !TextUtils.isEmpty(response)) {
            try {
                bit = Integer.parseInt(response);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "isEventSuccess Exception:" + e.getMessage());
            }
        }
        // Java masks the shift count to five bits, so position 32 tests the same bit as position
        // 0.
        return (bit & (1 << position)) != 0;
    }

    public int getTotalBytes() {
        return txBytes + rxBytes;
    }
}
