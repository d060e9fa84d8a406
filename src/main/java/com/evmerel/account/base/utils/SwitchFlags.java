/*
 * Holds one global, unsynchronized boolean switch that starts false.
 */
package com.evmerel.account.base.utils;

public class SwitchFlags {
    public static boolean enabled;
}
