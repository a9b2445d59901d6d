/*
 * Holds one Adobe payload of a package, filled either from a database row or through setters.
 * Every field is plain text apart from the owning package's id.
 */
package com.pelreren.jss.objects.packages;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One Adobe payload of a package (a row of adobe_payloads).
 */
public class Payload
{
    /**
     * -1 until set from the package_id column or through setPackageID; there is no getter.
     */
    private int packageID = -1;
    private String adobeCode = "";
    private String longName = "";
    private String shortName = "";
    private String version = "";

    public Payload()
    {
    }

    /**
     * Maps adobe_code, long_name and short_name onto the matching fields, and version as it is
     * stored.
     */
    public Payload(ResultSet rs) throws SQLException
    {
        packageID = rs.getInt("package_id");
        adobeCode = rs.getString("adobe_code");
        longName = rs.getString("long_name");
        shortName = rs.getString("short_name");
        version = rs.getString("version");
    }

    public void setPackageID(int packageID)
    {
        this.packageID = packageID;
    }

    public String getAdobeCode()
    {
        return adobeCode;
    }

    public void setAdobeCode(String adobeCode)
    {
        this.adobeCode = adobeCode;
    }

    public String getLongName()
    {
        return longName;
    }

    public void setLongName(String longName)
    {
        this.longName = longName;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
