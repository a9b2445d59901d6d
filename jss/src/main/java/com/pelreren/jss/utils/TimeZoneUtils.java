/*
 * Collects the Joda time zones whose IDs begin with one of eight continent or ocean prefixes,
 * sorts them by ID and keeps them in a static list that is filled on the first call to
 * getTimeZones and reused afterwards, which the region filter also reads. The nested enum maps
 * those regions to integer database values and back, and classifies a zone by its ID prefix. The
 * remaining methods build a display label for a zone and turn a UTC offset in seconds into a zone.
 */
package com.pelreren.jss.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeZoneUtils {

    /**
     * Used with String.matches, so the whole ID must match: "Europe/Paris" passes, while "UTC" or
     * "Etc/GMT+1" do not.
     */
    private static final String TIMEZONE_ID_PREFIXES = "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*";

    /**
     * Prints the offset with a colon, such as "+01:00", once bound to a zone with withZone.
     */
    private static final DateTimeFormatter dtf = DateTimeFormat.forPattern("ZZ");

    /**
     * Read once at class load, so a later change of the JVM default zone is not seen here.
     */
    private static final DateTimeZone DEFAULT_TIMEZONE = DateTimeZone.getDefault();
    /**
     * Null until getTimeZones first runs.
     */
    private static List<DateTimeZone> timeZones;

    public enum TimezoneRegions {
        Africa(1),
        America(2),
        Asia(3),
        Atlantic(4),
        Australia(5),
        Europe(6),
        Indian(7),
        Pacific(8),
        None(9);

        /**
         * Keyed by getDBValue, so fromDBValue and the region listings all go through this map.
         */
        private static final Map<Integer, TimezoneRegions> lookup = getLookupMap();

        private static Map<Integer, TimezoneRegions> getLookupMap() {
            Map<Integer, TimezoneRegions> tempLookup = new HashMap<>();
            for (TimezoneRegions enumVal : EnumSet.allOf(TimezoneRegions.class)) {
                tempLookup.put(enumVal.getDBValue(), enumVal);
            }
            return tempLookup;
        }

        private Integer value;

        TimezoneRegions(Integer dbValue) {
            value = dbValue;
        }

        public static Set<Integer> getDBValues() {
            return lookup.keySet();
        }

        public static Collection<TimezoneRegions> getTimezoneRegions() {
            return lookup.values();
        }

        public static Collection<TimezoneRegions> getDisplayTimezoneRegions() {
            List<TimezoneRegions> regions = new ArrayList<>();
            for (TimezoneRegions timezoneRegions : TimezoneRegions.getTimezoneRegions()) {
                if (timezoneRegions != None) {
                    regions.add(timezoneRegions);
                }
            }
            return regions;
        }

        public Integer getDBValue() {
            return value;
        }

        /**
         * A missing or null key gives None: fromDBValue(6) is Europe, fromDBValue(42) is None.
         */
        public static TimezoneRegions fromDBValue(Integer value) {
            if (lookup.get(value) == null) {
                return None;
            }
            return lookup.get(value);
        }

        /**
         * Compares the region name with the start of the ID, so "America/New_York" gives America
         * and "UTC" gives None.
         */
        public static TimezoneRegions fromTimezone(DateTimeZone timezone) {
            for (TimezoneRegions tz : TimezoneRegions.getTimezoneRegions()) {
                if (timezone.getID().startsWith(tz.toString())) {
                    return tz;
                }
            }
            return None;
        }
    }

    /**
     * Returns a sorted list of the available Joda time zones in the supported regions
     * @return List
     */
    public static List<DateTimeZone> getTimeZones() {
        // Later calls return this same list instance, not a copy, so changes made by a caller
        // alter the cache.
        if (timeZones == null) {
            timeZones = new ArrayList<>();
            Set<String> timeZoneIds = DateTimeZone.getAvailableIDs();
            for (String id : timeZoneIds) {
                if (id.matches(TIMEZONE_ID_PREFIXES)) {
                    timeZones.add(DateTimeZone.forID(id));
                }
            }
            // Plain string order of the IDs, so "America/Chicago" comes before "Europe/Berlin".
            Collections.sort(timeZones, new Comparator<DateTimeZone>() {
                @Override
                public int compare(DateTimeZone t1, DateTimeZone t2) {
                    return t1.getID().compareTo(t2.getID());
                }

            });
        }

        return timeZones;
    }

    public static Set<DateTimeZone> getRegionFilteredTimezones(TimezoneRegions region){
        // A LinkedHashSet keeps the sorted order of getTimeZones; None matches nothing, since no
        // cached ID starts with "None/".
        Set<DateTimeZone> matchingZones = new LinkedHashSet<>();

        for(DateTimeZone timezone : getTimeZones()){
            String tzID = timezone.getID();
            if( tzID.matches("^(" + region.toString() + "/.*)")){
                matchingZones.add(timezone);
            }
        }
        return matchingZones;
    }

    /**
     * Return the properly formatted (with the current time), locale-specific
     * Time Zone name
     * @param timeZone
     * @param locale
     * @return string View of timezone id, current time, offset from GMT
     */
    public static String getName(DateTimeZone timeZone, Locale locale) {
        long now = System.currentTimeMillis();
        // Swapping underscores for spaces keeps the length, so the slash index from the raw ID
        // still holds: "America/New_York" becomes "New York - " plus the short name and " (-05:00)
        // " in winter, with a trailing space.
        return timeZone.getID().replaceAll("_", " ").substring(timeZone.getID().indexOf("/") + 1)
                + " - " + timeZone.getShortName(now, locale)
                + " (" + dtf.withZone(timeZone).print(now) + ") ";
    }

    /**
     * Get the default time zone according to the machine this code is running on
     * @return JodaTime.DateTimeZone
     */
    public static DateTimeZone getDefaultTimezone() {
        return DEFAULT_TIMEZONE;
    }

    /**
     * Return the DateTimeZone for a given offset value
     * @param timezoneOffsetSeconds
     * @return JodaTime.DateTimeZone
     */
    public static DateTimeZone timezoneForOffsetFromUTC(int timezoneOffsetSeconds) {
        DateTimeZone timeZone = null;
        // Zero gives the UTC constant; otherwise a fixed-offset zone, so 3600 seconds becomes
        // 3,600,000 ms, a +01:00 zone.
        if (timezoneOffsetSeconds != 0) {
            //joda offsets are at the millisecond level
            timeZone = DateTimeZone.forOffsetMillis(timezoneOffsetSeconds*1000);
        } else {
            timeZone = DateTimeZone.UTC;
        }
        return timeZone;
    }
}
