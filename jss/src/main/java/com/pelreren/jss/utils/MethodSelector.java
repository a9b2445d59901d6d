/*
 * Callback deriving a K from each item; createMap uses it for keys.
 */
package com.pelreren.jss.utils;

public abstract class MethodSelector<T, K>
    {
    public abstract K performMethod(T item);
    }
