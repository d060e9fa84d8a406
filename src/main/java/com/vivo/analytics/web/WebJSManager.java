package com.vivo.analytics.web;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.vivo.analytics.internal.log.Logger;

/**
 * Lets the pages of a WebView report events: it adds the JavaScript interface
 * "vivoDataReport" whose report(json) records them (see {@link H5ReportCommand}).
 */
public class WebJSManager {
    static final String JS_NAME = "vivoDataReport";
    private static final String TAG = "WebJSManager";

    public void register(WebView webView) {
        if (webView != null) {
            // Null views are ignored. Each register adds a new Bridge bound to the view's context.
            webView.addJavascriptInterface(new Bridge(webView.getContext()), JS_NAME);
        }
    }

    public void unregister(WebView webView) {
        if (webView != null) {
            // A page that is already loaded may keep the object until the next load.
            webView.removeJavascriptInterface(JS_NAME);
        }
    }

    /**
     * The object the pages call.
     */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void report(String json) {
            // Every exception is caught and logged, so a bad payload never goes back into the
            // page's JavaScript call.
            try {
                new H5ReportCommand(context).parse(json);
            } catch (Exception e) {
                Logger.error(TAG, "page report failed: " + e.getMessage());
            }
        }
    }
}
