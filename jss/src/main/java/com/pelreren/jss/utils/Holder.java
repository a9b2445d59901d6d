package com.pelreren.jss.utils;

/**
 * A mutable reference, so a method can hand a value back through an argument.
 */
public class Holder<T>
{
    /**
     * Public and unsynchronized, so readers see whatever the last writer assigned.
     */
    public T value;

    public Holder(T value)
    {
        this.value = value;
    }
}
