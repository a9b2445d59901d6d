/*
 * Holds one SWID definition record: a unique ID and a creator reg ID tied to a licensed software
 * ID, plus its own row ID. An id of -1 marks a definition that has not been stored yet, and
 * LicensedSoftwareSWIDDefinitionHelper.update inserts in that case and writes the generated key
 * back through setId.
 */
package com.pelreren.jss.objects.licensedsoftware.swid;

public class LicensedSoftwareSWIDDefinition
{
    /**
     * Stays -1 unless set by the four-argument constructor, by setId, or by a successful insert
     * through the helper.
     */
    private int id = -1;
    private String uniqueID;
    private String creatorRegID;
    private int licensedSoftwareID;

    public LicensedSoftwareSWIDDefinition()
    {
    }

    public LicensedSoftwareSWIDDefinition(String uniqueID, String creatorRegID, int licensedSoftwareID)
    {
        this.uniqueID = uniqueID;
        this.creatorRegID = creatorRegID;
        this.licensedSoftwareID = licensedSoftwareID;
    }

    public LicensedSoftwareSWIDDefinition(String uniqueID, String creatorRegID, int id, int licensedSoftwareID)
    {
        this(uniqueID, creatorRegID, licensedSoftwareID);
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    public void setCreatorRegID(String creatorRegID)
    {
        this.creatorRegID = creatorRegID;
    }

    public String getUniqueID()
    {
        return uniqueID;
    }

    public String getCreatorRegID()
    {
        return creatorRegID;
    }

    public int getLicensedSoftwareID()
    {
        return licensedSoftwareID;
    }

    public void setLicensedSoftwareID(int id)
    {
        licensedSoftwareID = id;
    }
}
