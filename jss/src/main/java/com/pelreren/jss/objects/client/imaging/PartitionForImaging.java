/*
 * Holds one partition's imaging settings as plain fields. They are filled either from defaults,
 * through the setters, or from a database row through the ResultSet constructor.
 */
package com.pelreren.jss.objects.client.imaging;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PartitionForImaging
{
    private String name = "";
    private String appendToComputerName = "";
    /**
     * An id of -1 means nothing has been set; unlike the other numeric fields, the row constructor
     * overwrites both ids.
     */
    private int configurationID = -1;
    private int packageID = -1;
    /**
     * This default contains "HFS", so a partition left at its default format is rendered as an HFS
     * partition.
     */
    private String format = "Journaled HFS+";
    private int size = 10;
    private int maxPercent = 10;
    private boolean restorePartition = false;
    private boolean reimage = false;
    /**
     * This field is not read from a row, so only setPriority changes it from -1.
     */
    private int priority = -1;


    public PartitionForImaging()
    {
    }

    /**
     * The flags are stored as integers: 1 means true and any other value means false. Under JDBC,
     * a SQL NULL reads as 0 from getInt and as null from getString.
     */
    public PartitionForImaging(ResultSet rs) throws SQLException
    {
        this.setAppendToComputerName(rs.getString("append_to_computer_name"));
        this.setFormat(rs.getString("format"));
        this.setRestorePartition(rs.getInt("is_restore_partition") == 1);
        this.setShouldReImage(rs.getInt("reimage") == 1);
        this.setMaxPercent(rs.getInt("max_percent"));
        this.setName(rs.getString("name"));
        this.setConfigurationID(rs.getInt("install_configuration_id"));
        this.setPackageID(rs.getInt("install_package_id"));
        this.setSize(rs.getInt("size"));
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setAppendToComputerName(String s)
    {
        appendToComputerName = s;
    }

    public void setConfigurationID(int i)
    {
        configurationID = i;
    }

    public void setPackageID(int i)
    {
        packageID = i;
    }

    public void setFormat(String s)
    {
        format = s;
    }

    public void setSize(int i)
    {
        size = i;
    }

    public void setMaxPercent(int i)
    {
        maxPercent = i;
    }

    public void setRestorePartition(boolean b)
    {
        restorePartition = b;
    }

    public void setShouldReImage(boolean b)
    {
        reimage = b;
    }

    public void setPriority(int i) { priority = i; }



    public String getName()
    {
        return name;
    }

    public String getAppendToComputerName()
    {
        return appendToComputerName;
    }

    public int getConfigurationID()
    {
        return configurationID;
    }

    public int getPackageID()
    {
        return packageID;
    }

    public String getFormat()
    {
        return format;
    }

    public int getSize()
    {
        return size;
    }

    public int getMaxPercent()
    {
        return maxPercent;
    }

    public boolean isRestorePartition()
    {
        return restorePartition;
    }

    public boolean isShouldReImage()
    {
        return reimage;
    }

    int getPriority() { return priority; }
}
