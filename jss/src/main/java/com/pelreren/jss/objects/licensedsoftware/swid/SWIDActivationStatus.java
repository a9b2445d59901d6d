/*
 * Wraps one activation status string, optionally tied to a licensed software ID and a row ID, both
 * -1 until set. Equality is loose. Against a String it is case-insensitive. Against another
 * status, two blank values are equal, and otherwise spaces and case are ignored, so "Fully
 * Licensed" equals "fullylicensed". SWIDActivationStatusHelper relies on this through
 * List.contains to keep such variants out of its list.
 */
package com.pelreren.jss.objects.licensedsoftware.swid;

import org.apache.commons.lang3.StringUtils;

public class SWIDActivationStatus
{
    private String status;
    private int licensedSoftwareID = -1;
    private int id = -1;

    public SWIDActivationStatus(String status)
    {
        this.status = status;
    }

    public SWIDActivationStatus(String status, int licensedSoftwareID, int id)
    {
        this(status);
        this.licensedSoftwareID = licensedSoftwareID;
        this.id = id;
    }

    public String getStatus()
    {
        return this.status;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getLicensedSoftwareID()
    {
        return licensedSoftwareID;
    }

    public void setLicensedSoftwareID(int licensedSoftwareID)
    {
        this.licensedSoftwareID = licensedSoftwareID;
    }

    public String getDisplayName()
    {
        // Blank covers null, empty and whitespace-only text, which is how the null entry seeded by
        // the helper gets a readable name.
        if (StringUtils.isBlank(status))
            return "No activation status present";
        else
            return status;
    }

    @Override
    public int hashCode()
    {
        if (status == null)
            return 0;
        else
            return status.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof String)
            return ((String) o).equalsIgnoreCase(status);
        else if (o instanceof SWIDActivationStatus)
        {
            // A null and an empty status count as the same, and if only one side is blank they
            // differ, so replace below never sees null.
            if (StringUtils.isBlank(((SWIDActivationStatus) o).status) && StringUtils.isBlank(status))
                return true;
            else if (StringUtils.isBlank(((SWIDActivationStatus) o).status) || StringUtils.isBlank(status))
                return false;
            else
            {
                String statusA = ((SWIDActivationStatus) o).status.replace(" ", "");
                String statusB = status.replace(" ", "");
                return statusA.equalsIgnoreCase(statusB);
            }
        }
        else
            return false;
    }
}
