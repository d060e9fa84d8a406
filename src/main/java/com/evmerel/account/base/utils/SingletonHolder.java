/*
 * Holds a public volatile static reference of its own type, which this class leaves null.
 */
package com.evmerel.account.base.utils;

public class SingletonHolder {

    public static volatile SingletonHolder instance;

}
