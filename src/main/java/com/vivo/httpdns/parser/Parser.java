package com.vivo.httpdns.parser;

import com.vivo.httpdns.core.RequestManager;

import org.json.JSONException;

/**
 * Turns the body of a server answer into the call's result.
 */
public interface Parser<T> {

    /**
     * A null result is returned as is; the call then fails without trying further servers.
     */
    T parse(RequestManager requestManager, String body) throws JSONException;
}
