/*
 * Serializable holder for two string-to-string maps and a string list, each starting empty in a
 * newly constructed instance.
 */
package com.evmerel.account.base.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCache implements Serializable {
    private Map<String, String> spCommonMap = new HashMap<>();
    private Map<String, String> spPrivacyMap = new HashMap<>();
    private List<String> shareLoginListMap = new ArrayList<>();

    public DataCache() {

    }
}
