package com.pelreren.jss.utils;

/**
 * Decides whether an object matches a selection.
 *
 */
public abstract class Selector<T> {
    /**
     * Returns true when obj belongs to the selection.
     */
    public abstract boolean matches(T obj);
}
