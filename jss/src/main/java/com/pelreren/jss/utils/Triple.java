/*
 * Holds three values fixed at construction in public final fields, which the getters also return;
 * equality, hash code and text form compare and show all three values in order.
 */
package com.pelreren.jss.utils;

import java.util.Objects;

/**
 * Three values; equal when all three values are equal.
 */
public class Triple<A, B, C>
{
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst()
    {
        return first;
    }

    public B getSecond()
    {
        return second;
    }

    public C getThird()
    {
        return third;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Null gives false here, and a Triple with any type arguments is compared by its values.
        if (!(obj instanceof Triple))
            return false;
        Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
            && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode()
    {
        // With values hashing to 1, 2 and 3 this gives 31 * (31 + 2) + 3 = 1026; a null value
        // counts as 0.
        return 31 * (31 * Objects.hashCode(first) + Objects.hashCode(second)) + Objects.hashCode(third);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
