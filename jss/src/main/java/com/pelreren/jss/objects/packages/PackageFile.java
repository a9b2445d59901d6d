/*
 * Holds one file entry of a package, filled either from a database row or through setters. The
 * fields are kept as text exactly as the row or the caller gives them; only the file and compare
 * values can be read back.
 */
package com.pelreren.jss.objects.packages;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A file a package installs (a row of package_contents), or one of its self-healing trigger files
 * with the way it is compared.
 */
public class PackageFile
{
    private String file = "";
    /**
     * Not read by the row constructor, so rows of package_contents leave it ""; only setCompare
     * fills it.
     */
    private String compare = "";
    private String owner = "";
    private String group = "";
    /**
     * Kept as the text of modification_date, not parsed into a date.
     */
    private String date = "";
    private String size = "";
    private String mode = "";
    private String checksum = "";

    public PackageFile()
    {
    }

    /**
     * Maps the columns by name; owner and group come from owner_name and group_name.
     */
    public PackageFile(ResultSet rs) throws SQLException
    {
        file = rs.getString("file");
        owner = rs.getString("owner_name");
        group = rs.getString("group_name");
        date = rs.getString("modification_date");
        size = rs.getString("size");
        mode = rs.getString("mode");
        checksum = rs.getString("checksum");
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public String getCompare()
    {
        return compare;
    }

    public void setCompare(String compare)
    {
        this.compare = compare;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }
}
