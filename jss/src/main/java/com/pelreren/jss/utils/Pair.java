/*
 * Holds two values, either possibly null, set through the constructor or the setters later;
 * equality, hash code and text form all go by both current values, and serialization works only
 * when both values are serializable.
 */
package com.pelreren.jss.utils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<A, B> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private A first;
    private B second;

    /**
     * An empty pair, filled with the setters.
     */
    public Pair()
    {
    }

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second)
    {
        return new Pair<A, B>(first, second);
    }

    public A getFirst()
    {
        return first;
    }

    public void setFirst(A first)
    {
        this.first = first;
    }

    public B getSecond()
    {
        return second;
    }

    public void setSecond(B second)
    {
        this.second = second;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Any Pair matches here whatever its type arguments, so values decide equality; null gives
        // false.
        if (!(obj instanceof Pair))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode()
    {
        // Null values hash as 0; first hashing to 2 and second to 3 gives 65. Calling a setter
        // changes the hash, so a pair stored in a hash-based collection should not be changed.
        return 31 * Objects.hashCode(first) + Objects.hashCode(second);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
