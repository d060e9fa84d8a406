package com.vivo.analytics.web;

import com.vivo.v5.webkit.WebView;

/**
 * {@link WebJSManager} for the pages of the vendor's V5 browser kernel.
 */
public class V5WebJSManager {
    public void register(WebView webView) {
        if (webView != null) {
            // Same name and Bridge as WebJSManager, so pages call vivoDataReport.report the same
            // way in either kernel.
            webView.addJavascriptInterface(new WebJSManager.Bridge(webView.getContext()), WebJSManager.JS_NAME);
        }
    }

    public void unregister(WebView webView) {
        if (webView != null) {
            webView.removeJavascriptInterface(WebJSManager.JS_NAME);
        }
    }
}
