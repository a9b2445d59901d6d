package com.pelreren.jss.utils;

import com.pelreren.jss.objects.user.Account;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormat;

/**
 * Date helpers: epochs (milliseconds) to calendars, the date formats shown to a user, and the
 * fixed formats used in SQL, reports and requests.
 * <p/>
 * A date is shown in the format the user chose (month first or day first) and in the user's time
 * zone; without a user, the request's locale decides the format (US month first, all others day
 * first) and the server's time zone applies. A date at epoch 0 or before is "not set" and shown
 * as an empty string.
 */
public class DateUtils
{
    private static Logger jamfLog = Logger.getLogger(DateUtils.class);

    /**
     * Dates before this are "not set" (0 and dates shifted from it by a time zone included).
     */
    public static final GregorianCalendar IGNORE_DATES_BEFORE = getGCFromEpoch(TimeUnit.DAYS.toMillis(365));

    /**
     * The standard date of requests and extension attributes, with or without the time.
     */
    private static final String STANDARD_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String STANDARD_DATE = "yyyy-MM-dd";
    /**
     * 12-hour clock with AM/PM, e.g. "2:05 PM".
     */
    private static final String TIME = "h:mm a";
    /**
     * The T and Z are quoted literals, so Z is matched as text and not read as a UTC zone.
     */
    private static final String MCX_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Units of an SQL INTERVAL, e.g. "INTERVAL 3 MONTH".
     */
    public enum SQLInterval
    {
        DAY,
        WEEK,
        MONTH,
        YEAR
    }

    /**
     * The date formats a user can choose.
     */
    public enum DateFormats
    {
        /**
         * The Java pattern and the MySQL DATE_FORMAT pattern must put the fields in the same
         * order, so a database filter matches the text the user sees.
         */
        MonthDayYear("MM/dd/yyyy", "%m/%d/%Y"),
        DayMonthYear("dd/MM/yyyy", "%d/%m/%Y");

        private final String pattern;
        private final String sqlPattern;

        DateFormats(String pattern, String sqlPattern)
        {
            this.pattern = pattern;
            this.sqlPattern = sqlPattern;
        }

        /**
         * The SimpleDateFormat pattern of the date.
         */
        public String toPattern()
        {
            return pattern;
        }

        /**
         * The format stored in a user's preferences, by name or by pattern; null when unknown.
         */
        public static DateFormats get(String value)
        {
            for (DateFormats format : values())
            {
                // Case-insensitive. A null value matches nothing and gives null.
                if (format.name().equalsIgnoreCase(value) || format.pattern.equalsIgnoreCase(value))
                {
                    return format;
                }
            }
            return null;
        }

        /**
         * A MySQL expression that shows an epoch column as the date and time in the given format,
         * in the server's time zone as of the given time, so that the database can filter on the
         * text the user sees.
         */
        public static String getSQLDateFormat(long time, DateFormats format, String sourceColumn)
        {
            // A null format falls back to month first.
            DateFormats dateFormat = format == null ? MonthDayYear : format;
            // Offset in milliseconds at the given time, e.g. -18000000 for UTC-5. This one offset
            // is applied to every row.
            long offset = TimeZone.getDefault().getOffset(time);
            // Column and offset are milliseconds. DIV 1000 turns their sum into seconds after the
            // epoch. "%l:%i %p" gives e.g. "2:05 PM", the same as TIME after " at ".
            return "DATE_FORMAT(TIMESTAMPADD(SECOND, (" + sourceColumn + " + " + offset + ") DIV 1000, '1970-01-01 00:00:00'), '"
                + dateFormat.sqlPattern + " at %l:%i %p')";
        }
    }

    /**
     * Formats dates in one date format and time zone.
     */
    public static class DateFormatterWrapper
    {
        private final DateFormats dateFormats;
        private final TimeZone timeZone;

        public DateFormatterWrapper(DateFormats dateFormats, TimeZone timeZone)
        {
            this.dateFormats = dateFormats;
            this.timeZone = timeZone;
        }

        public DateFormats getDateFormats()
        {
            return dateFormats;
        }

        private SimpleDateFormat getFormat(String pattern)
        {
            // A new instance per call because SimpleDateFormat is not thread-safe. Locale.US keeps
            // AM/PM the same whatever the server locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(timeZone);
            return format;
        }

        public String formatDate(Date date)
        {
            return getFormat(dateFormats.toPattern()).format(date);
        }

        /**
         * The date and time, e.g. "01/31/2017 at 2:05 PM". When relative, a date of today,
         * yesterday or tomorrow is named so, e.g. "Today at 2:05 PM".
         */
        public String formatDateTime(Date date, boolean relative)
        {
            // Days are compared as formatted text in the wrapper's zone, so "Today" means the same
            // calendar day in that zone.
            String day = formatDate(date);
            if (relative)
            {
                // A calendar in timeZone makes the day steps below follow that zone's days.
                Calendar today = Calendar.getInstance(timeZone);
                today.setTime(new Date(now()));
                if (formatDate(today.getTime()).equals(day))
                {
                    day = "Today";
                }
                else
                {
                    // Moves from today back to yesterday.
                    today.add(Calendar.DAY_OF_MONTH, -1);
                    if (formatDate(today.getTime()).equals(day))
                    {
                        day = "Yesterday";
                    }
                    else
                    {
                        // From yesterday, +2 reaches tomorrow. This depends on the -1 step above.
                        today.add(Calendar.DAY_OF_MONTH, 2);
                        if (formatDate(today.getTime()).equals(day))
                        {
                            day = "Tomorrow";
                        }
                    }
                }
            }
            return day + " at " + getFormat(TIME).format(date);
        }
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static GregorianCalendar getGCFromEpoch(long epoch)
    {
        // Default time zone and locale.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(epoch);
        return gc;
    }

    /**
     * Today at the time of day given in seconds after midnight, e.g. 52200 gives 14:30.
     */
    public static GregorianCalendar getGregorianCalendarFromInt(int secondsAfterMidnight)
    {
        // Seconds under a whole minute are dropped. E.g. 52230 gives 870 minutes, that is 14:30.
        // The calendar's seconds and milliseconds stay those of the current time. A value of 86400
        // or more rolls into the next day, since the calendar is lenient.
        int minutes = secondsAfterMidnight / 60;
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, minutes / 60);
        gc.set(Calendar.MINUTE, minutes % 60);
        return gc;
    }

    public static int getSecondsSinceMidnight()
    {
        Calendar now = Calendar.getInstance();
        // 0 to 86399. Milliseconds are left out.
        return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
    }

    public static Date getStartOfDay(Date date)
    {
        // Midnight in the server's time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getEndOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The last millisecond of the day, for use as an inclusive upper bound.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The time from the epoch until now in the unit, negative for a time past; e.g. the days left
     * until an expiry.
     */
    public static long getTimeDifferenceFromToday(long epoch, TimeUnit unit)
    {
        // Truncates toward zero. E.g. 36 hours ahead gives 1 day, and 12 hours past gives 0 days.
        return unit.convert(epoch - now(), TimeUnit.MILLISECONDS);
    }

    /**
     * The seconds since start, e.g. "2.305 seconds".
     */
    public static String getElapsedTime(Date start)
    {
        // Dividing by 1000.0 keeps the milliseconds as the fraction.
        return String.format(Locale.US, "%.3f seconds", (now() - start.getTime()) / 1000.0);
    }

    public static String prettyPrint(Period period)
    {
        // Normalizing folds e.g. 90 minutes into 1 hour 30 minutes before printing in words.
        return PeriodFormat.getDefault().print(period.normalizedStandard());
    }

    /**
     * Minutes as hours and minutes, e.g. 65 gives "1:05".
     */
    public static String minutesToDisplayTime(int minutes)
    {
        // Hours do not wrap at 24, e.g. 1500 gives "25:00".
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String getCurrentTimeInFormat(String pattern)
    {
        // Server time zone and default locale.
        return new SimpleDateFormat(pattern).format(new Date(now()));
    }

    // ---------------------------------------------------------------------------------------------
    // Fixed formats
    // ---------------------------------------------------------------------------------------------

    /**
     * The standard date "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in the server's time zone; a value
     * that is neither gives the epoch (0).
     */
    public static Date getStandardDate(String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            // The pattern with the time must come first. parse reads from the start and ignores
            // trailing text, so "yyyy-MM-dd" would also accept a value with a time and drop the
            // time.
            for (String pattern : new String[] {STANDARD_DATE_TIME, STANDARD_DATE})
            {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Non-lenient parsing rejects e.g. month 13 instead of rolling it into the next
                // year.
                format.setLenient(false);
                try
                {
                    return format.parse(value.trim());
                }
                catch (ParseException e)
                {
                    // try the next pattern
                }
            }
        }
        jamfLog.trace("Not a standard date: " + value);
        // Epoch 0 is the "not set" value, which the display methods show as "".
        return new Date(0);
    }

    public static long getStandardDateInMillis(String value)
    {
        return getStandardDate(value).getTime();
    }

    /**
     * The date as "yyyy-MM-dd HH:mm:ss", as stored in SQL; "" for none.
     */
    public static String getSQLDate(Date date)
    {
        // Server time zone.
        return date == null ? "" : new SimpleDateFormat(STANDARD_DATE_TIME).format(date);
    }

    public static String getSQLDate(GregorianCalendar gc)
    {
        return gc == null ? "" : getSQLDate(gc.getTime());
    }

    /**
     * The one format of report output, "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDateTime(Date date)
    {
        return getSQLDate(date);
    }

    /**
     * The epoch of an ISO 8601 date and time, e.g. "2017-03-01T12:00:00.000Z".
     */
    public static long parseFullIso8601Date(String value)
    {
        // Unlike parseIso8601Date, this throws IllegalArgumentException on a bad value.
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseMillis(value);
    }

    /**
     * The epoch of an ISO 8601 date, with or without time and zone; a value without a zone is read
     * in UTC when utc is true, else in the server's time zone. -1 when the value is not such a
     * date.
     */
    public static long parseIso8601Date(String value, boolean utc)
    {
        try
        {
            // The zone applies only when the value has no offset of its own. A written offset
            // wins.
            return ISODateTimeFormat.dateTimeParser().withZone(utc ? DateTimeZone.UTC : DateTimeZone.getDefault()).parseMillis(value);
        }
        catch (Exception e)
        {
            jamfLog.debug("Not an ISO 8601 date: " + value);
            // -1 is before the epoch, so isSet also treats it as not set.
            return -1;
        }
    }

    /**
     * Whether the value is a managed preference date, e.g. "2017-03-01T12:00:00Z".
     */
    public static boolean isMCXUTCFormat(String value)
    {
        // Non-lenient, but trailing text after the Z is still accepted. A null value throws
        // NullPointerException, which is not caught here.
        SimpleDateFormat format = new SimpleDateFormat(MCX_UTC);
        format.setLenient(false);
        try
        {
            format.parse(value);
            return true;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dates shown to a user
    // ---------------------------------------------------------------------------------------------

    /**
     * The user's time zone, else the server's.
     */
    public static DateTimeZone getTimeZoneForUser(Account user)
    {
        if (user != null && StringUtils.isNotBlank(user.getLocalTimezoneID()))
        {
            try
            {
                // An unknown ID throws IllegalArgumentException, which falls through to the server
                // zone below.
                return DateTimeZone.forID(user.getLocalTimezoneID());
            }
            catch (IllegalArgumentException e)
            {
                jamfLog.warn("Unknown time zone " + user.getLocalTimezoneID() + " of " + user.getName());
            }
        }
        return DateTimeZone.getDefault();
    }

    private static DateFormats getDateFormatsForLocale(Locale locale)
    {
        // Any country other than US, including an empty one, gives day first.
        return "us".equalsIgnoreCase(locale.getCountry()) ? DateFormats.MonthDayYear : DateFormats.DayMonthYear;
    }

    private static DateFormatterWrapper getFormat(Account user, Locale locale)
    {
        // A format the user chose wins over the locale.
        DateFormats dateFormats = user != null && user.getDateFormat() != null ? user.getDateFormat() : getDateFormatsForLocale(locale);
        return new DateFormatterWrapper(dateFormats, getTimeZoneForUser(user).toTimeZone());
    }

    /**
     * The format of the user logged in to the request's session; see the class comment. A null
     * request gives the format for no user and the en_US locale.
     */
    public static DateFormatterWrapper getFormat(HttpServletRequest request)
    {
        Account user = null;
        // getSession(false) never creates a session. Only an Account attribute counts as a user.
        if (request != null && request.getSession(false) != null && request.getSession(false).getAttribute("user") instanceof Account)
        {
            user = (Account) request.getSession(false).getAttribute("user");
        }
        return getFormat(user, LocalizationUtils.getLocale(request));
    }

    private static boolean isSet(Date date)
    {
        // Epoch 0 and any negative time count as not set.
        return date != null && date.getTime() > 0;
    }

    public static String getDisplayDate(Date date, HttpServletRequest request)
    {
        return isSet(date) ? getFormat(request).formatDate(date) : "";
    }

    public static String getDisplayDate(GregorianCalendar gc, HttpServletRequest request)
    {
        return getDisplayDate(gc == null ? null : gc.getTime(), request);
    }

    public static String getDisplayDateTime(Date date, HttpServletRequest request)
    {
        return isSet(date) ? getFormat(request).formatDateTime(date, false) : "";
    }

    public static String getDisplayDateTime(GregorianCalendar gc)
    {
        return getDisplayDateTime(gc, (HttpServletRequest) null);
    }

    public static String getDisplayDateTime(GregorianCalendar gc, HttpServletRequest request)
    {
        return getDisplayDateTime(gc, request, false);
    }

    /**
     * When relative, today, yesterday and tomorrow are named rather than dated.
     */
    public static String getDisplayDateTime(GregorianCalendar gc, HttpServletRequest request, boolean relative)
    {
        Date date = gc == null ? null : gc.getTime();
        return isSet(date) ? getFormat(request).formatDateTime(date, relative) : "";
    }

    /**
     * In the given format and the server's time zone.
     */
    public static String getDisplayDateTime(GregorianCalendar gc, DateFormats dateFormats, boolean relative)
    {
        Date date = gc == null ? null : gc.getTime();
        // Uses the server's zone and not a user's.
        return isSet(date) ? new DateFormatterWrapper(dateFormats, TimeZone.getDefault()).formatDateTime(date, relative) : "";
    }

    public static String getDisplayDateTime(DateTime dateTime, Account user, boolean relative)
    {
        Date date = dateTime == null ? null : dateTime.toDate();
        // With no request, a user without a chosen format gets the format of the locale for a null
        // request.
        return isSet(date) ? getFormat(user, LocalizationUtils.getLocale(null)).formatDateTime(date, relative) : "";
    }

    /**
     * The date of a form field in the standard format "yyyy-MM-dd" (a time may follow), else in
     * the user's date format, in the user's time zone; the epoch (0, "not set") when the field is
     * empty or not a date.
     */
    public static GregorianCalendar getGCFromRequest(HttpServletRequest request, String field)
    {
        // A missing parameter becomes "", which fails every pattern and yields the epoch.
        String value = StringUtils.trimToEmpty(request.getParameter(field));
        DateFormatterWrapper format = getFormat(request);
        // Date-and-time before date for the trailing-text reason in getStandardDate. The standard
        // forms are tried before the user's format.
        for (String pattern : new String[] {STANDARD_DATE_TIME, STANDARD_DATE, format.getDateFormats().toPattern()})
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            // Text is read in the user's time zone.
            dateFormat.setTimeZone(format.timeZone);
            dateFormat.setLenient(false);
            try
            {
                // Text after a matched date is ignored.
                return getGCFromEpoch(dateFormat.parse(value).getTime());
            }
            catch (ParseException e)
            {
                // try the next pattern
            }
        }
        return getGCFromEpoch(0);
    }
}
