package com.pelreren.jss.objects;

/**
 * Use this interface on your class if its interesting to know a sensible
 * concrete class that extends from the interface's declared return type.
 */
public interface Inflatable<T> {
    /**
     * Returns a concrete instance matching the declared type.
     */
    T inflate();
}
