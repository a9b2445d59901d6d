/*
 * Shared helpers for the API layer: DOM element building and lookup, XML label normalization, role
 * checks, site-aware counting, and date formatting and parsing. The getValue overloads turn
 * numbers and booleans into text and build elements whose names pass through getXMLLabel, so label
 * spelling is normalized in one place. The display methods format a GregorianCalendar with one of
 * the shared static formatters and return an empty string for non-positive times or any failure.
 * The parse methods throw on bad input, except the long-form parser, which falls back to a default
 * date.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.restlet.security.Role;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APIUtils {

	/**
	 * Receives debug output from the date helpers, including formatting and parsing failures that
	 * are otherwise swallowed.
	 */
	private static Logger jamfLog = Logger.getLogger(APIUtils.class);

    /**
     * Marker value that isNotBlank treats as blank.
     */
    public static final String Empty = "noxxxx";
    /**
     * Node name the DOM gives every text node, which getFirstNode uses to skip whitespace and
     * other text between elements.
     */
    public static final String Text = "#text";
    public static final String Blank = "";
    public static final String Command = "command";

    /**
     * Parsing with this pattern needs the literal T, a dot before the milliseconds and a numeric
     * zone offset such as +0000 where Z stands.
     */
    public static final String UTCFormat = "yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
    /**
     * These SimpleDateFormat instances are static and shared, and SimpleDateFormat is not
     * thread-safe, so each use below holds the instance's lock.
     */
    public static final DateFormat UTCFormatter = new SimpleDateFormat(UTCFormat);
    public static final DateFormat DateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat TimeFormatter = new SimpleDateFormat("h:mm aa");
    public static final DateFormat VerboseDateFormatter = new SimpleDateFormat("EEEEEEEEEE, MMMMMMMMMMM dd yyyy 'at' h:mm aa");

	public APIUtils() {
		
	}

    /**
     * Compares role names case-insensitively and stops at the first match. A null role yields
     * false before the list is touched, and an empty list also yields false.
     */
    public static boolean isInRole(List<Role> roles, String role) {
        boolean found = false;
        if (role == null) {
            return false;
        }
        int i = 0;
        while (!found && (i < roles.size())) {
            String next = roles.get(i).getName();

            if (next.equalsIgnoreCase(role)) {
                found = true;
            } else {
                i++;
            }

        }
        return found;
    }

    /**
     * When site awareness is on and the account lacks full access, counts only the entries
     * SiteIterable yields for that account, walking the list once; otherwise returns the plain
     * size. In that branch the list is treated as CRUDObject entries, and the account must be
     * non-null because its access level is read.
     */
    public static int objectCount(List<?> results, Account user) {
        int size = 0;
        if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS) {
            // only objects visible to the user's sites are counted
            for (CRUDObject o : new SiteIterable<>((List<CRUDObject>) results, user)) {
                size++;
            }
            return size;
        } else {
            return results.size();
        }
    }

    public static Element getValue(String label, int i, Document d) {
        return getValue(label, Integer.toString(i), d);
    }

    public static Element getValue(String label, long i, Document d) {
        return getValue(label, Long.toString(i), d);
    }

    public static Element getValue(String label, boolean b, Document d) {
        return getValue(label, Boolean.toString(b), d);
    }

    /**
     * A null value yields an element with an empty text child, the same output as an empty string,
     * so callers never get a childless element. The int, long and boolean overloads above convert
     * with toString and end here.
     */
    public static Element getValue(String label, String val, Document d) {
        Element e = d.createElement(getXMLLabel(label));
        if (val != null) {
            e.appendChild(d.createTextNode(val));
        } else {
            e.appendChild(d.createTextNode(""));
        }
        return e;
    }

    /**
     * Replaces each space, slash and hyphen with an underscore, leaving case alone, then maps a
     * few known names to API element names. For example, mobile-device apps becomes
     * mobile_device_apps and then mobile_device_applications, while Check In becomes Check_In and
     * matches nothing because the aliases are lower case. A null label throws.
     */
    public static String getXMLLabel(String s) {
        String t = "";
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == '/' || ch == '-') {
                t += "_";
            } else {
                t += ch;
            }
        }
        // Smart and static variants of a group collapse to the same element name, so the output
        // does not show which kind it was.
        if ("check_in".equals(t)) {
            return "computer_check_in";
        } else if ("ios_configuration_profile".equals(t) || "mobile_device_configuration_profile".equals(t)) {
            return "configuration_profile";
        } else if ("provisioning_profile".equals(t)) {
            return "mobile_device_provisioning_profile";
        } else if ("enrollment_profile".equals(t)) {
            return "mobile_device_enrollment_profile";
        } else if ("mobile_device_apps".equals(t)) {
            return "mobile_device_applications";
        } else if ("computer_enrollment_invitation".equals(t)) {
            return "computer_invitation";
        } else if ("mobile_device_enrollment_invitation".equals(t)) {
            return "mobile_device_invitation";
        } else if ("smart_computer_group".equals(t)) {
            return "computer_group";
        } else if ("static_computer_group".equals(t)) {
            return "computer_group";
        } else if ("smart_mobile_device_group".equals(t)) {
            return "mobile_device_group";
        } else if ("static_mobile_device_group".equals(t)) {
            return "mobile_device_group";
        }

        return t;
    }

    /**
     * Returns the first pair whose first value equals nodeName, or null when none does; nodeName
     * must not be null.
     */
    public static XMLObjectPair getFirstInstance(List<XMLObjectPair> pairs, String nodeName) {
        XMLObjectPair o = null;
        for (XMLObjectPair pair : pairs) {
            if (nodeName.equals(pair.getFirst())) {
                o = pair;
                break;
            }
        }
        return o;
    }
    
    /**
     * Returns the first child that is not a text node, or null when n is null or has no such
     * child. Comment nodes are not skipped, since only the text node name is checked.
     */
    public static Node getFirstNode(Node n) {
        Node node = null;
        if (n != null) {
            NodeList l = n.getChildNodes();
            int i = 0;
            boolean found = false;
            while (i < l.getLength() && !found) {
                Node x = l.item(i);
                if (!x.getNodeName().equals(Text)) {
                    found = true;
                    node = x;
                } else {
                    i++;
                }
            }
        }
        return node;
    }

    /**
     * Returns an empty string when the time is at or before the epoch, or when anything throws,
     * such as a null calendar; failures are only logged at debug level. The display methods below
     * follow the same pattern, each with its own formatter.
     */
    public static String getTimeDisplay(GregorianCalendar gc, HttpServletRequest request) {
        String dateString = "";
        try {
            if (gc.getTime().getTime() > 0) {
                //This is for getting just time regardless of TZ, request not needed for this
                synchronized (TimeFormatter) {
                    dateString = TimeFormatter.format(gc.getTime());
                }
            }
        } catch (Exception e) {
            jamfLog.debug("getTimeDisplay: " + e);
        }
        return dateString;
    }

    public static String getLegacyDateTimeDisplay(GregorianCalendar gc, HttpServletRequest request) {
        String dateString = "";
        try {
            if (gc.getTime().getTime() > 0) {
                synchronized (DateTimeFormatter) {
                    dateString = DateTimeFormatter.format(gc.getTime());
                }
            }
        } catch (Exception e) {
            jamfLog.debug("getLegacyDateTimeDisplay: " + e);
        }
        return dateString;
    }
    
    public static String getLegacyDateDisplay(GregorianCalendar gc, HttpServletRequest request) {
        String dateString = "";
        try {
            if (gc.getTime().getTime() > 0) {
                synchronized (DateFormatter) {
                    dateString = DateFormatter.format(gc.getTime());
                }
            }
        } catch (Exception e) {
            jamfLog.debug("getLegacyDateDisplay: " + e);
        }
        return dateString;
    }

    public static String getVerboseLegacyDateTimeDisplay(GregorianCalendar gc, HttpServletRequest request) {
        String dateString = "";
        try {
            if (gc.getTime().getTime() > 0) {
                synchronized (VerboseDateFormatter) {
                    dateString = VerboseDateFormatter.format(gc.getTime());
                }
            }
        } catch (Exception e) {
            jamfLog.debug("getVerboseDateTimeDisplay: " + e);
        }
        return dateString;
    }

    public static String getUTCDateTimeDisplay(GregorianCalendar gc, HttpServletRequest request) {
        String dateString = "";
        try {
            if (gc.getTime().getTime() > 0) {
                synchronized (UTCFormatter) {
                    dateString = UTCFormatter.format(gc.getTime());
                }
            }
        } catch (Exception e) {
            jamfLog.debug("getUTCDateTimeDisplay: " + e);
        }
        return dateString;
    }

    /**
     * Unlike the display methods, parse errors and null input propagate to the caller.
     */
    public static Date getUTCDateTime(String dateTime) throws Exception {
        synchronized (UTCFormatter) {
            return UTCFormatter.parse(dateTime);
        }
    }

    /**
     * Input containing a T is rejected with a ParseException at offset 0, keeping UTC-form strings
     * away from this pattern.
     */
    public static Date getStandardDateTime(String dateTime) throws Exception {
        jamfLog.debug("getStandardDateTime:" + dateTime);
        if (dateTime.contains("T")) {
            throw new ParseException(dateTime, 0);
        }
        synchronized (DateTimeFormatter) {
            return DateTimeFormatter.parse(dateTime);
        }
    }
    
    public static Date getStandardDate(String date) throws Exception {
        jamfLog.debug("getStandardDate:" + date);
        // DateFormat.parse(String) need not consume the whole text, so without this check a
        // UTC-form string would be accepted here by its leading yyyy-MM-dd part, silently dropping
        // the time.
        if (date.contains("T")) {
            throw new ParseException(date, 0);
        }
        synchronized (DateFormatter) {
            return DateFormatter.parse(date);
        }
    }

    /**
     * Parse failures are logged and swallowed, and the value from DateUtils.getGCFromEpoch(0L) is
     * returned instead, so a caller cannot tell a bad string from that date.
     */
    public static Date getStandardLongFormDateTime(String dateTime) throws Exception {
        Date d = DateUtils.getGCFromEpoch(0L).getTime();
        try {
            synchronized (VerboseDateFormatter) {
                d = VerboseDateFormatter.parse(dateTime);
            }
        } catch (Exception e) {
            jamfLog.debug("getUTCDateTime: " + e, e);
        }
        return d;
    }

    /**
     * True for every string except the Empty marker, so null also counts as not blank.
     */
    public static boolean isNotBlank(String s){
        return !Empty.equals(s);
    }

	/**
	 * Drops the list's first entry and wraps the rest under name. The caller's own list is
	 * changed, and an empty list throws IndexOutOfBoundsException.
	 */
	public static XMLObjectPair getXMLListPair(String name, List<XMLObjectPair> list) {
		list.remove(0);
		return new XMLObjectPair(name, list);
	}
}
