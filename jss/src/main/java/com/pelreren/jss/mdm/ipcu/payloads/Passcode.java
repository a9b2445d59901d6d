/*
 * Holds a device passcode policy payload. It fills that policy from the profile editor's form and
 * writes it into profile XML. readObjectChangesFromRequest reads each field under its
 * index-suffixed name and parses the numbers through readInt. readInt turns bad input into 0 plus
 * an error, which is counted on the payload and, when a response is given, placed on the Passcode
 * side tab. appendXML writes the parent payload's keys first, then the two flags and the seven
 * numbers in a fixed order, while fromXML hands reading back to the parent class.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Passcode policy: what a device passcode must be like and how often it must change. A number
 * of 0 leaves that rule out of the profile.
 */
public class Passcode extends Payload
{
    /**
     * Passed to the parent constructor as this payload's type.
     */
    public static final String PayloadType = "com.apple.mobiledevice.passwordpolicy";

    /**
     * Side tab that reportError attaches form errors to.
     */
    public static final String SIDE_TAB = "Passcode";
    /**
     * Form parameter names; readObjectChangesFromRequest adds "_" plus the payload index to each,
     * so several payload forms on one page do not collide.
     */
    public static final String FIELD_PASSCODE_ALLOW_SIMPLE = "FIELD_PASSCODE_ALLOW_SIMPLE";
    public static final String FIELD_PASSCODE_REQUIRE_ALPHANUMERIC = "FIELD_PASSCODE_REQUIRE_ALPHANUMERIC";
    public static final String FIELD_PASSCODE_MIN_LENGTH = "FIELD_PASSCODE_MIN_LENGTH";
    public static final String FIELD_PASSCODE_MIN_COMPLEX_CHARS = "FIELD_PASSCODE_MIN_COMPLEX_CHARS";
    public static final String FIELD_PASSCODE_MAX_PINAGE_IN_DAYS = "FIELD_PASSCODE_MAX_PINAGE_IN_DAYS";
    public static final String FIELD_PASSCODE_MAX_INACTIVITY = "FIELD_PASSCODE_MAX_INACTIVITY";
    public static final String FIELD_PASSCODE_PIN_HISTORY = "FIELD_PASSCODE_PIN_HISTORY";
    public static final String FIELD_PASSCODE_MAX_GRACE_PERIOD = "FIELD_PASSCODE_MAX_GRACE_PERIOD";
    public static final String FIELD_PASSCODE_MAX_FAILED_ATTEMPTS = "FIELD_PASSCODE_MAX_FAILED_ATTEMPTS";

    /**
     * Starts true through setDefaults; every other field starts as Java's default of false or 0.
     */
    private boolean allowSimple;
    private boolean requireAlphanumeric;
    private int minLength;
    private int minComplexChars;
    private int maxPINAgeInDays;
    private int maxInactivity;
    private int pinHistory;
    private int maxGracePeriod;
    private int maxFailedAttempts;

    public Passcode()
    {
        super(PayloadType, "Passcode", "");
        // Runs after the parent constructor so that allowSimple begins true on a new payload.
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        allowSimple = true;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The parent's common keys go in before the passcode keys.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(allowSimple, "allowSimple", doc, parent);
        XMLFormatUtility.appendValue(requireAlphanumeric, "requireAlphanumeric", doc, parent);
        // The numeric keys pass the extra true flag, which the two booleans above do not.
        XMLFormatUtility.appendValue(minLength, "minLength", doc, parent, true);
        XMLFormatUtility.appendValue(minComplexChars, "minComplexChars", doc, parent, true);
        XMLFormatUtility.appendValue(maxPINAgeInDays, "maxPINAgeInDays", doc, parent, true);
        XMLFormatUtility.appendValue(maxInactivity, "maxInactivity", doc, parent, true);
        XMLFormatUtility.appendValue(pinHistory, "pinHistory", doc, parent, true);
        XMLFormatUtility.appendValue(maxGracePeriod, "maxGracePeriod", doc, parent, true);
        XMLFormatUtility.appendValue(maxFailedAttempts, "maxFailedAttempts", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        // Hands this payload to the parent so it can fill its fields from the node.
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    /**
     * Reads this payload's fields (suffixed with its index) from the form; an empty required
     * field counts as an error, reported on the page when there is one.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // For example, index 2 gives "_2", so the minimum length is read from
        // FIELD_PASSCODE_MIN_LENGTH_2.
        String suffix = "_" + getIndex();
        // A checkbox counts as on whenever its parameter is present at all, whatever its value; an
        // unchecked box sends nothing and so reads as false.
        allowSimple = request.getParameter(FIELD_PASSCODE_ALLOW_SIMPLE + suffix) != null;
        requireAlphanumeric = request.getParameter(FIELD_PASSCODE_REQUIRE_ALPHANUMERIC + suffix) != null;
        // Every number is read even after an earlier one fails, so one request can raise several
        // errors, one per bad field.
        minLength = readInt(request, FIELD_PASSCODE_MIN_LENGTH + suffix, response);
        minComplexChars = readInt(request, FIELD_PASSCODE_MIN_COMPLEX_CHARS + suffix, response);
        maxPINAgeInDays = readInt(request, FIELD_PASSCODE_MAX_PINAGE_IN_DAYS + suffix, response);
        maxInactivity = readInt(request, FIELD_PASSCODE_MAX_INACTIVITY + suffix, response);
        pinHistory = readInt(request, FIELD_PASSCODE_PIN_HISTORY + suffix, response);
        maxGracePeriod = readInt(request, FIELD_PASSCODE_MAX_GRACE_PERIOD + suffix, response);
        maxFailedAttempts = readInt(request, FIELD_PASSCODE_MAX_FAILED_ATTEMPTS + suffix, response);
    }

    /**
     * An empty field reads as 0; a value that is no whole number from 0 up is an error.
     */
    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        String value = request.getParameter(field);
        // A missing or all-blank value gives 0 and raises no error.
        if (value == null || value.trim().isEmpty())
        {
            return 0;
        }
        try
        {
            // Trimmed first, so " 6 " parses to 6; a value too large for an int, such as
            // "99999999999", throws and is reported.
            int i = Integer.parseInt(value.trim());
            // Zero is accepted, but a negative number such as "-3" falls through to the error
            // below.
            if (i >= 0)
            {
                return i;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        // Reached both for negative numbers and for text that does not parse; in either case the
        // field becomes 0.
        reportError(field, response);
        return 0;
    }

    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        // The count rises even without a response, so callers that pass null can still see that
        // reading failed.
        incrementErrorCount();
        if (response != null)
        {
            // The error is keyed by the suffixed field name and placed on the profile tab under
            // the Passcode side tab.
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    public boolean isAllowSimple()
    {
        return allowSimple;
    }

    public void setAllowSimple(boolean allowSimpleValue)
    {
        allowSimple = allowSimpleValue;
    }

    public boolean isRequireAlphanumeric()
    {
        return requireAlphanumeric;
    }

    public void setRequireAlphanumeric(boolean requireAlphanumericValue)
    {
        requireAlphanumeric = requireAlphanumericValue;
    }

    public int getMinLength()
    {
        return minLength;
    }

    /**
     * Setters store the value as given, without the non-negative check that readInt applies to
     * form input.
     */
    public void setMinLength(int minLengthValue)
    {
        minLength = minLengthValue;
    }

    public int getMinComplexChars()
    {
        return minComplexChars;
    }

    public void setMinComplexChars(int minComplexCharsValue)
    {
        minComplexChars = minComplexCharsValue;
    }

    public int getMaxPINAgeInDays()
    {
        return maxPINAgeInDays;
    }

    public void setMaxPINAgeInDays(int maxPINAgeInDaysValue)
    {
        maxPINAgeInDays = maxPINAgeInDaysValue;
    }

    public int getMaxInactivity()
    {
        return maxInactivity;
    }

    public void setMaxInactivity(int maxInactivityValue)
    {
        maxInactivity = maxInactivityValue;
    }

    public int getPinHistory()
    {
        return pinHistory;
    }

    public void setPinHistory(int pinHistoryValue)
    {
        pinHistory = pinHistoryValue;
    }

    public int getMaxGracePeriod()
    {
        return maxGracePeriod;
    }

    public void setMaxGracePeriod(int maxGracePeriodValue)
    {
        maxGracePeriod = maxGracePeriodValue;
    }

    public int getMaxFailedAttempts()
    {
        return maxFailedAttempts;
    }

    public void setMaxFailedAttempts(int maxFailedAttemptsValue)
    {
        maxFailedAttempts = maxFailedAttemptsValue;
    }
}
