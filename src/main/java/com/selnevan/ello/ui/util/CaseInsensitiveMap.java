/*
 * HashMap from String to Integer that upper-cases keys beginning with a letter in put and get, so
 * such keys match regardless of case.
 */
package com.selnevan.ello.ui.util;

import java.util.HashMap;

public class CaseInsensitiveMap extends HashMap<String, Integer> {

    private static final long serialVersionUID = 1L;

    @Override
    public Integer put(String key, Integer value) {
        char c = key.charAt(0);
        if (Character.isLetter(c))
            return super.put(key.toUpperCase(), value);
        else
            return super.put(key, value);
    }

    /**
     * Package-private overload, so get(Object) through a Map reference skips the upper-casing.
     */
    Integer get(String key) {
        char c = key.charAt(0);
        if (Character.isLetter(c))
            return super.get(key.toUpperCase());
        else
            return super.get(key);
    }
}
