/*
 * Wraps a String-to-String HashMap, kept by reference, so it travels as one Serializable intent
 * extra, as BookKeepReceiver's params extra does.
 */
package com.vivo.wallet.appwidget.utils;

import java.io.Serializable;
import java.util.HashMap;

public class SerializableStringMap implements Serializable {
    private final HashMap<String, String> mMap;

    public SerializableStringMap(HashMap<String, String> map) {
        mMap = map;
    }

    public HashMap<String, String> getMap() {
        return mMap;
    }
}
