/*
 * Pins the behaviour of the static VersionUtils comparisons with examples in four groups: numeric
 * component order, unreadable input, ranges and series, and this product's release numbering.
 */
package com.pelreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest
{
    /**
     * Device checks such as "macOS 10.7 or later": the second version is compared against the
     * first, component by component as numbers.
     */
    @Test
    public void operatingSystemVersionsCompareAsNumbers()
    {
        // The second argument is the version tested. 10.12.6 is at least 10.7 because 12 > 7 as
        // numbers, although "12" sorts before "7" as text.
        assertTrue(VersionUtils.isVersionGreaterThanOrEqual("10.7", "10.12.6"));
        assertFalse(VersionUtils.isVersionGreaterThanOrEqual("10.7", "10.6.8"));
        assertTrue(VersionUtils.isVersionLessThan("10.9.0", "10.8.5"));
        assertFalse(VersionUtils.isVersionLessThan("10.9.0", "10.9"));
        // Missing trailing parts count as zero, which is also why 10.9 is not less than 10.9.0.
        assertTrue(VersionUtils.isVersionEqual("9.4", "9.4.0"));
        assertTrue(VersionUtils.isVersionGreaterThan("10.6.8", "10.7 (11A511)"));
    }

    @Test
    public void unreadableVersionGivesFalseOrTheDefault()
    {
        assertFalse(VersionUtils.isVersionGreaterThanOrEqual("9.3", null));
        assertFalse(VersionUtils.isVersionLessThan("9.3", ""));
        assertTrue(VersionUtils.isVersionGreaterThanOrEqual("10.7", "unknown", true));
    }

    @Test
    public void rangesAndSeries()
    {
        assertTrue(VersionUtils.isVersionWithin("4.0", "8.0", "6.1"));
        assertFalse(VersionUtils.isVersionWithin("4.0", "8.0", "8.0"));
        assertTrue(VersionUtils.isVersionOfSeries("2.4", "2.4.37"));
        // Series match whole components, so 2.40 is not in series 2.4.
        assertFalse(VersionUtils.isVersionOfSeries("2.4", "2.40"));
    }

    /**
     * Schema updates: this product's releases went 9.2, 9.21, 9.3 ... 9.82, 9.9, 9.91 ... 9.101.
     */
    @Test
    public void productVersionsFollowReleaseOrder()
    {
        // Neither numeric nor decimal order fits: 9.9 is after 9.82 and 9.22 before 9.3, yet
        // 9.101.0 still comes after 9.93.
        assertTrue(VersionUtils.isJAMFVersionGreaterThan("9.82", "9.9"));
        assertTrue(VersionUtils.isJAMFVersionLessThan("9.3", "9.22"));
        assertTrue(VersionUtils.isJAMFVersionGreaterThanOrEqual("9.93", "9.101.0"));
        assertTrue(VersionUtils.isJAMFVersionGreaterThanOrEqual("9.7", "9.7.3"));
        // Suffixes such as -RC are dropped while the dots stay.
        assertEquals("9.101.0", VersionUtils.removeNonDigits("9.101.0-RC"));
    }
}
