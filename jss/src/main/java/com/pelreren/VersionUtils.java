package com.pelreren;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Compares dotted version strings such as operating system versions ("10.12.6") or this
 * server's versions ("9.101.0").
 * <p>
 * Every comparison is asked of its last argument against the first: for example
 * {@code isVersionGreaterThanOrEqual("10.7", version)} is true when {@code version} is 10.7 or
 * later. Components are compared as numbers, from the left; a missing component counts as 0, so
 * "10.7" equals "10.7.0". Each component is read up to its first non-digit ("3b2" reads as 3).
 * A version that is null, blank or has no digits in its first component cannot be compared, and
 * the comparison is false (or the given default).
 */
public class VersionUtils
{
    private static final Logger jamfLog = Logger.getLogger(VersionUtils.class);

    private VersionUtils()
    {
    }

    /**
     * True when version is earlier than base.
     */
    public static boolean isVersionLessThan(String base, String version)
    {
        // Arguments are passed in swapped order, so the result is version measured against base.
        Integer c = compare(version, base, false);
        return c != null && c < 0;
    }

    /**
     * True when version is later than base.
     */
    public static boolean isVersionGreaterThan(String base, String version)
    {
        Integer c = compare(version, base, false);
        return c != null && c > 0;
    }

    /**
     * True when version is base or later.
     */
    public static boolean isVersionGreaterThanOrEqual(String base, String version)
    {
        return isVersionGreaterThanOrEqual(base, version, false);
    }

    /**
     * True when version is base or later; defaultValue when either cannot be compared.
     */
    public static boolean isVersionGreaterThanOrEqual(String base, String version, boolean defaultValue)
    {
        Integer c = compare(version, base, false);
        // defaultValue applies only when either version cannot be read.
        return c == null ? defaultValue : c >= 0;
    }

    /**
     * True when both are the same version ("9.4" and "9.4.0" are).
     */
    public static boolean isVersionEqual(String base, String version)
    {
        Integer c = compare(version, base, false);
        return c != null && c == 0;
    }

    /**
     * True when version is at least minimum and below maximum.
     */
    public static boolean isVersionWithin(String minimum, String maximum, String version)
    {
        // Half-open range: maximum itself is excluded, and an unreadable version gives false.
        return isVersionGreaterThanOrEqual(minimum, version) && isVersionLessThan(maximum, version);
    }

    /**
     * True when version belongs to the series: its leading components are those of the series
     * ("2.4.37" and "2.4" are of series "2.4", "2.40" is not).
     */
    public static boolean isVersionOfSeries(String series, String version)
    {
        List<Long> s = parse(series, false);
        List<Long> v = parse(version, false);
        // A version shorter than the series is not of it: "2" is not of series "2.4".
        if (s == null || v == null || v.size() < s.size())
        {
            return false;
        }
        return v.subList(0, s.size()).equals(s);
    }

    /**
     * Versions of this product: releases were numbered 9.2, 9.21, 9.22, 9.3, ... 9.9, 9.91, ...
     * 9.101, so a minor number of one digit stands for that digit followed by 0 (9.3 is 9.30 and
     * comes after 9.22 and before 9.31; 9.82 comes before 9.9).
     */
    public static boolean isJAMFVersionLessThan(String base, String version)
    {
        Integer c = compare(version, base, true);
        return c != null && c < 0;
    }

    /**
     * True when version is a later release of this product than base; see
     * {@link #isJAMFVersionLessThan}.
     */
    public static boolean isJAMFVersionGreaterThan(String base, String version)
    {
        Integer c = compare(version, base, true);
        return c != null && c > 0;
    }

    /**
     * True when version is base or a later release of this product; see
     * {@link #isJAMFVersionLessThan}.
     */
    public static boolean isJAMFVersionGreaterThanOrEqual(String base, String version)
    {
        Integer c = compare(version, base, true);
        return c != null && c >= 0;
    }

    /**
     * Keeps only the digits and the dots, so "9.101.0-RC" becomes "9.101.0".
     */
    public static String removeNonDigits(String version)
    {
        if (version == null)
        {
            return null;
        }
        // Unlike parse, this keeps digits after a letter: "3b2" becomes "32" here but reads as 3
        // in comparisons.
        return version.replaceAll("[^0-9.]", "");
    }

    /**
     * Negative, zero or positive as a is earlier than, the same as or later than b; null when
     * either cannot be read.
     */
    private static Integer compare(String a, String b, boolean productMinor)
    {
        List<Long> x = parse(a, productMinor);
        List<Long> y = parse(b, productMinor);
        if (x == null || y == null)
        {
            jamfLog.debug("Unable to compare versions \"" + a + "\" and \"" + b + "\"");
            return null;
        }
        for (int i = 0; i < Math.max(x.size(), y.size()); i++)
        {
            long p = i < x.size() ? x.get(i) : 0;
            long q = i < y.size() ? y.get(i) : 0;
            if (p != q)
            {
                // Returns -1 or 1 rather than p - q, which could overflow when narrowed to int.
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static List<Long> parse(String version, boolean productMinor)
    {
        if (version == null)
        {
            return null;
        }
        // split drops trailing empty parts, so "10.7." reads as "10.7"; an empty middle part, as
        // in "10..7", counts as 0.
        String[] parts = version.trim().split("\\.");
        List<Long> numbers = new ArrayList<Long>();
        for (int i = 0; i < parts.length; i++)
        {
            // Trimming each part lets "10. 7" read as 10.7.
            String part = parts[i].trim();
            int end = 0;
            // At most 18 digits are read, so Long.parseLong never overflows; later digits in a
            // longer component are dropped.
            while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
            {
                end++;
            }
            if (end == 0)
            {
                // A first component without digits makes the whole version unreadable; later ones
                // count as 0, so "10.x" equals "10.0".
                if (i == 0)
                {
                    return null;
                }
                numbers.add(0L);
                continue;
            }
            long n = Long.parseLong(part.substring(0, end));
            // Only the second component, and only with one digit: "9.3" reads as 9.30, while
            // "9.22" and "9.101" stay as written.
            if (productMinor && i == 1 && end == 1)
            {
                n *= 10;
            }
            numbers.add(n);
        }
        return numbers;
    }
}
