/*
 * Tests how DateUtils shows dates to users, how it parses standard date strings into epoch
 * milliseconds, and that the SQL expression it builds for each display format yields the same text
 * that Java formats. All three tests use one fixed moment, MARCH_FIRST. The last test needs a
 * MySQL server listening on localhost port 3306.
 */
package com.pelreren.jss.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The date formats shown to users, the standard date of requests, and the SQL form of the shown
 * date that list pages filter on.
 */
public class DateUtilsTest
{
    /**
     * GregorianCalendar counts months from 0, so month 2 is the third month; the time is 14:05,
     * which is shown as 2:05 PM.
     */
    private static final GregorianCalendar MARCH_FIRST = new GregorianCalendar(2017, 2, 1, 14, 5);

    @Test
    public void datesAreShownInTheChosenFormatAndUnsetDatesAsNothing()
    {
        // no user and no request: the en_US default, month first
        assertEquals("03/01/2017 at 2:05 PM", DateUtils.getDisplayDateTime(MARCH_FIRST, (HttpServletRequest) null));
        // The date-only form drops the " at" time part.
        assertEquals("03/01/2017", DateUtils.getDisplayDate(MARCH_FIRST, null));
        // DayMonthYear puts the day first; false turns off the relative wording.
        assertEquals("01/03/2017 at 2:05 PM", DateUtils.getDisplayDateTime(MARCH_FIRST, DateUtils.DateFormats.DayMonthYear, false));
        // With true and the current time, the date part becomes the word Today; only the prefix is
        // checked because the clock time varies.
        assertTrue(DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(DateUtils.now()), DateUtils.DateFormats.DayMonthYear, true).startsWith("Today at "));
        // An epoch of 0 counts as an unset date and is shown as an empty string.
        assertEquals("", DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(0), (HttpServletRequest) null));

        // A format can be looked up either by its enum name or by its pattern; any other text
        // gives null.
        assertEquals(DateUtils.DateFormats.DayMonthYear, DateUtils.DateFormats.get("DayMonthYear"));
        assertEquals(DateUtils.DateFormats.MonthDayYear, DateUtils.DateFormats.get("MM/dd/yyyy"));
        assertNull(DateUtils.DateFormats.get("yyyy"));
    }

    @Test
    public void standardDatesWithOrWithoutTimeAndOtherTextAsTheEpoch()
    {
        assertEquals(MARCH_FIRST.getTimeInMillis(), DateUtils.getStandardDateInMillis("2017-03-01 14:05:00"));
        // A date without a time parses to midnight of that day in the default time zone.
        assertEquals(new GregorianCalendar(2017, 2, 1).getTimeInMillis(), DateUtils.getStandardDateInMillis("2017-03-01"));
        // Text in any other form, and null, give 0 rather than an exception.
        assertEquals(0, DateUtils.getStandardDateInMillis("March 1st"));
        assertEquals(0, DateUtils.getStandardDateInMillis(null));
    }

    @Test
    public void theSqlFormOfAnEpochColumnMatchesTheShownDate() throws Exception
    {
        long epoch = MARCH_FIRST.getTimeInMillis();
        for (DateUtils.DateFormats format : DateUtils.DateFormats.values())
        {
            // Here the epoch is passed as a literal where a column name would normally go, so the
            // SELECT needs no table.
            String sql = "SELECT " + DateUtils.DateFormats.getSQLDateFormat(epoch, format, String.valueOf(epoch));
            try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "jsstest", "jsstest");
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql))
            {
                assertTrue(rs.next());
                // For every format, the server's text must equal Java's text exactly, with Today
                // wording turned off.
                assertEquals(DateUtils.getDisplayDateTime(MARCH_FIRST, format, false), rs.getString(1));
            }
        }
    }
}
