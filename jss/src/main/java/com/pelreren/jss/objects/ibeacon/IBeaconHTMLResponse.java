/*
 * Drives the iBeacon settings pages. The constructor sets the URIs, the JSP includes and a blank
 * IBeacon target, and castObject exposes that target as beacon. prepareListView loads every beacon
 * from IBeaconHelper with its display values, while prepareObjectView selects the edit page.
 * readObjectChangesFromRequest checks each form field on its own, writes valid values onto beacon
 * and records errors under the field keys, returning false if any check failed.
 */
package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.HTMLEncoding;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class IBeaconHTMLResponse extends HTMLResponse<IBeacon>
{
    /**
     * Request parameter names, also used as the keys for the errors added to the request.
     */
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_PROXIMITY_UUID = "FIELD_PROXIMITY_UUID";
    public static final String FIELD_MAJOR_VALUE = "FIELD_MAJOR_VALUE";
    public static final String FIELD_MINOR_VALUE = "FIELD_MINOR_VALUE";
    public static final String FIELD_SITE_ID = "FIELD_SITE_ID";
    /**
     * A non-blank value for either of these means "all values": the numeric field is ignored and
     * -1 is stored.
     */
    public static final String FIELD_ALL_MAJOR_VALUES = "FIELD_ALL_MAJOR_VALUES";
    public static final String FIELD_ALL_MINOR_VALUES = "FIELD_ALL_MINOR_VALUES";

    private IBeacon beacon;

    public IBeaconHTMLResponse()
    {
        respondToURI = "ibeacons.html";
        redirectParentURI = "ibeacons.html";
        includePageListObjects = "ibeacons.jsp";
        includePageCRUDForObject = "ibeacon.jsp";
        // A fresh IBeacon starts with id -1, an empty name, a null UUID and -1 for major and
        // minor.
        targetObject = new IBeacon();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        // readObjectChangesFromRequest writes through beacon, so this cast has to happen before it
        // runs.
        beacon = (IBeacon)targetObject;
    }

    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");
        listHeadings.add("UUID");
        listHeadings.add("Major Value");
        listHeadings.add("Minor Value");

        for (IBeacon beacon : SpringBridge.beans().getIBeaconHelper().getIBeacons())
        {
            listObjects.add(beacon);
            // Display values are added in the same order as the UUID, Major Value and Minor Value
            // headings.
            beacon.getDisplayFieldValues().add(beacon.getUuidString());
            // The -1 "all values" marker, or any negative value, shows as blank; 5 shows as "5".
            beacon.getDisplayFieldValues().add(beacon.getMajorValue() < 0 ? "" : "" + beacon.getMajorValue());
            beacon.getDisplayFieldValues().add(beacon.getMinorValue() < 0 ? "" : "" + beacon.getMinorValue());
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        boolean ok = true;

        String name = request.getParameter(FIELD_DISPLAY_NAME);
        String proximityUUID = request.getParameter(FIELD_PROXIMITY_UUID);
        String majorValue = request.getParameter(FIELD_MAJOR_VALUE);
        String minorValue = request.getParameter(FIELD_MINOR_VALUE);

        // A blank name is rejected with an empty message; otherwise it is stored trimmed.
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "");
        }
        else
        {
            beacon.setName(name.trim());
        }

        try
        {
            beacon.setUuid(UUID.fromString(proximityUUID));
        }
        catch (IllegalArgumentException e)
        {
            ok = false;
            // The rejected input is HTML-encoded before it is echoed into the message.
            addErrorToRequest(FIELD_PROXIMITY_UUID, "Unable to set UUID to " + HTMLEncoding.encodeHTML(proximityUUID) + ". Enter a valid UUID.");
        }

        try
        {
            // The all-values flag takes precedence, so an empty or invalid number field is then
            // not checked.
            if (StringUtils.isNotBlank(request.getParameter(FIELD_ALL_MAJOR_VALUES)))
            {
                beacon.setMajorValue(-1); // we use -1 for "all values"
            }
            else
            {
                // parseInt throws NumberFormatException for null, empty, non-numeric or
                // out-of-int-range text, which the catch below handles. "0" is accepted; "-3"
                // parses but fails the check.
                int i = Integer.parseInt(majorValue);
                if (i >= 0)
                {
                    beacon.setMajorValue(i);
                }
                else
                {
                    ok = false;
                    addErrorToRequest(FIELD_MAJOR_VALUE, "Unable to set major value to " + majorValue + ". Enter a positive number.");
                }
            }
        }
        catch (NumberFormatException e)
        {
            ok = false;
            // String.valueOf turns a missing parameter into "null" before it is encoded.
            addErrorToRequest(FIELD_MAJOR_VALUE, "Unable to set major value to " + HTMLEncoding.encodeHTML(String.valueOf(majorValue)) + ". Enter a positive number.");
        }

        try
        {
            if (StringUtils.isNotBlank(request.getParameter(FIELD_ALL_MINOR_VALUES)))
            {
                beacon.setMinorValue(-1); // we use -1 for "all values"
            }
            else
            {
                // Same rules as the major value: for example, "7" is stored, "-1" is rejected, and
                // "x" falls to the catch.
                int i = Integer.parseInt(minorValue);
                if (i >= 0)
                {
                    beacon.setMinorValue(i);
                }
                else
                {
                    ok = false;
                    addErrorToRequest(FIELD_MINOR_VALUE, "Unable to set minor value to " + minorValue + ". Enter a positive number.");
                }
            }
        }
        catch (NumberFormatException e)
        {
            ok = false;
            addErrorToRequest(FIELD_MINOR_VALUE, "Unable to set minor value to " + HTMLEncoding.encodeHTML(String.valueOf(minorValue)) + ". Enter a positive number.");
        }

        // Valid fields are already written to beacon even when ok is false, and every failing
        // field has its own error added.
        return ok;
    }
}
