package com.evmerel.account.base.utils;

import java.util.Locale;

/**
 * The country code sent with account requests: the device's locale country.
 */
public class CountryCodeManager {
    private static final CountryCodeManager INSTANCE = new CountryCodeManager();

    public static CountryCodeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Read on every call, so a locale change applies to the next request. Empty when the locale
     * names no country.
     */
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
