/*
 * Exposes a list's membership test and size as static calls taking the list.
 */
package com.pelreren.jss.utils;

import java.util.List;

public class TagUtils {
    public static <T> boolean contains(List<T> list, Object obj) {
        return list.contains(obj);
    }

    public static <T> int length(List<T> list) {
        return list.size();
    }

}
