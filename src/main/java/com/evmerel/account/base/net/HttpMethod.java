package com.evmerel.account.base.net;

/**
 * http method.
 */
public enum HttpMethod {
    /**
     * Matches the get and post requests that HttpConnect makes.
     */
    GET,

    POST,
}
