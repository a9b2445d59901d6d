package com.pelreren.jss.utils;

import java.util.Objects;

/**
 * Array helpers
 */
public class ArrayUtils
{
    /**
     * True when the array holds an element equal to the value; a null array holds nothing.
     */
    public static <T> boolean contains(T[] array, T value)
    {
        if (array == null)
        {
            return false;
        }
        for (T element : array)
        {
            // Objects.equals lets a null element match a null value without throwing.
            if (Objects.equals(element, value))
            {
                return true;
            }
        }
        return false;
    }
}
