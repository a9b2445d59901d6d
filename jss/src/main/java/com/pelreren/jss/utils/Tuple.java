/*
 * Holds two values fixed at construction and read straight from the public fields, with equality
 * and hashing by both values.
 */
package com.pelreren.jss.utils;

import java.util.Objects;

/**
 * Two values in public final fields; equal when both values are equal.
 */
public class Tuple<X, Y>
{
    public final X x;
    public final Y y;

    public Tuple(X x, Y y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Tuple))
            return false;
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(x, other.x) && Objects.equals(y, other.y);
    }

    @Override
    public int hashCode()
    {
        // Values hashing to 2 and 3 give 65; null counts as 0.
        return 31 * Objects.hashCode(x) + Objects.hashCode(y);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }
}
