package com.vivo.v5.webkit;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's V5 browser kernel WebView: a view that keeps the JavaScript
 * interfaces added to it by name, as the kernel would expose them to its pages.
 */
public class WebView extends FrameLayout {
    private final Map<String, Object> javascriptInterfaces = new ConcurrentHashMap<>();

    public WebView(Context context) {
        super(context);
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void removeJavascriptInterface(String name) {
        javascriptInterfaces.remove(name);
    }
}
