package com.evmerel.account.base.utils;

/**
 * Shared holder created before password requests are built.
 */
public class CommonParamsUtil {
    /**
     * Volatile so that a value published by one thread is seen by the threads that build requests.
     */
    public static volatile CommonParamsUtil instance;
}
