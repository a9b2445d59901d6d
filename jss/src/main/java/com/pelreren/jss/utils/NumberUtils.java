package com.pelreren.jss.utils;

/**
 * Some convenience methods for working with simple number conversions.
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils
    {
    /**
     * Convenience method to convert a String object to an integer,
     * or a default in case the String is not a valid number.
     *
     * @param original    The string to convert.
     * @param replacement The value to use if original is not a valid integer.
     * @return The parsed integer, or replacement.
     */
    public static int ifEmpty(String original, int replacement)
        {
        // Whitespace or out-of-range text also falls back, since isInteger rejects them;
        // "3000000000" yields replacement.
        if (original == null || original.isEmpty() || !isInteger(original))
            {
            return (replacement);
            }
        else
            {
            return (Integer.parseInt(original));
            }
        }

    /**
     * Convenience method to return a "default" value in case the original given
     * value is negative.
     *
     * @param original    The original value, which may be negative.
     * @param replacement If original is negative, the value to use as a replacement.
     * @return Either original, or replacement if original is negative.
     */
    public static int ifNegative(int original, int replacement)
        {
        // Zero is not negative, so ifNegative(0, 5) returns 0.
        return (original < 0 ? replacement : original);
        }

    /**
     * Convenience method to return a "default" value in case the original given
     * value is negative.
     *
     * @param original    The original value, which may be negative.
     * @param replacement If original is negative, the value to use as a replacement.
     * @return Either original, or replacement if original is negative.
     */
    public static String ifNegative(int original, String replacement)
        {
        return (original < 0 ? replacement : String.valueOf(original));
        }

    /**
     * Convenience method to return a "default" value in case the original given
     * value is negative. Returns a String value, with the suffix String parameter
     * appended to the string representation of original, unless original
     * is negative, in which case the replacement is returned.
     *
     * @param original    The original value, which may be negative.
     * @param replacement If original is negative, the value to use as a replacement.
     * @param suffix      The string to append to the string representation of the original value.
     * @return replacement if orignal is negative, otherwise, String.valueOf(original)+suffix
     */
    public static String ifNegative(int original, String replacement, String suffix)
        {
        // The suffix only goes on non-negative values: ifNegative(5, "n/a", "ms") gives "5ms",
        // while ifNegative(-1, "n/a", "ms") gives just "n/a".
        return (original < 0 ? replacement : String.valueOf(original) + suffix);
        }

    /**
     * Convenience method to return a "default" value in case the original given
     * value is negative.
     *
     * @param original    The original value, which may be negative.
     * @param replacement If original is negative, the value to use as a replacement.
     * @return Either original, or replacement if original is negative.
     */
    public static long ifNegative(long original, long replacement)
        {
        return (original < 0 ? replacement : original);
        }

    /**
     * Convenience method to return a "default" value in case the original given
     * value is negative.
     *
     * @param original    The original value, which may be negative.
     * @param replacement If original is negative, the value to use as a replacement.
     * @return Either original, or replacement if original is negative.
     */
    public static String ifNegative(long original, String replacement)
        {
        return (original < 0 ? replacement : String.valueOf(original));
        }

    /**
     * Convenience method to return a "default" value in case the original given
     * value is negative. Returns a String value, with the suffix String parameter
     * appended to the string representation of original, unless original
     * is negative, in which case the replacement is returned.
     *
     * @param original    The original value, which may be negative.
     * @param replacement If original is negative, the value to use as a replacement.
     * @param suffix      The string to append to the string representation of the original value.
     * @return replacement if orignal is negative, otherwise, String.valueOf(original)+suffix
     */
    public static String ifNegative(long original, String replacement, String suffix)
        {
        // Same as the int version: ifNegative(12L, "none", " bytes") gives "12 bytes", and any
        // negative gives replacement unchanged.
        return (original < 0 ? replacement : String.valueOf(original) + suffix);
        }

    /**
     * Primitive method to check to see if a string is parsable as a byte.
     * Returns false if the value is out of the range of a byte.
     *
     * @param value The string value to check.
     * @return true if the string is a byte.
     */
    public static boolean isByte(String value)
        {
        try
            {
            // Range is -128 to 127, so "127" passes and "128" fails; a null value also throws
            // NumberFormatException and returns false.
            Byte.parseByte(value);
            return (true);
            }
        catch (NumberFormatException e)
            {
            return (false);
            }
        }

    /**
     * Primitive method to check to see if a string is parsable as an integer.
     * Returns false if the value is out of the range of an integer.
     *
     * @param value The string value to check.
     * @return true if the string is an integer.
     */
    public static boolean isInteger(String value)
        {
        try
            {
            // No trimming is done, so " 5" fails; "2147483647" passes and "2147483648" fails. A
            // null value also returns false.
            Integer.parseInt(value);
            return (true);
            }
        catch (NumberFormatException e)
            {
            return (false);
            }
        }

    /**
     * Primitive method to check to see if a string is parsable as a long.
     * Returns false if the value is out of the range of a long.
     *
     * @param value The string value to check.
     * @return true if the string is a long.
     */
    public static boolean isLong(String value)
        {
        try
            {
            // "9223372036854775807" passes; one more fails, since parseLong reports overflow as
            // NumberFormatException.
            Long.parseLong(value);
            return (true);
            }
        catch (NumberFormatException e)
            {
            return (false);
            }
        }

    /**
     * Method to safely convert a long value to an integer.
     * Checks to see if the given long will fit inside of the range
     * of an integer, and throws an exception if not.
     *
     * @param l       The long value to convert to an integer
     * @return        Returns an integer value, if the given long fits
     *                inside of the range of an integer.
     *
     * @exception ArithmeticException
     *                if the given long does not fit inside the range of an integer.
     */
    public static int safeConvert(long l)
        {
        // Both bounds are inclusive: -2147483648L and 2147483647L convert, while 2147483648L
        // throws.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
            {
            throw (new ArithmeticException("Unable to convert " + l + " to an integer."));
            }
        // The range check above guarantees this cast never wraps around.
        return ((int) l);
        }
    }
