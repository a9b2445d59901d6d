/*
 * Holds one choice within an OS installer category, filled either from a database row or through
 * setters. It links back to its category only by categoryID.
 */
package com.pelreren.jss.objects.packages;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One choice in a category of an OS installer package (a row of os_installer_items).
 */
public class OSInstallerItem
{
    /**
     * Matches OSInstallerCategory.getId of the owning category; there is no setter, so only the
     * row constructor sets it, and new objects keep -1.
     */
    private int categoryID = -1;
    private String label = "";
    private String description = "";
    private boolean enabled;
    private boolean visible;
    private boolean value;

    public OSInstallerItem()
    {
    }

    /**
     * Flag columns are stored as ints, and only the value 1 reads as true.
     */
    public OSInstallerItem(ResultSet rs) throws SQLException
    {
        categoryID = rs.getInt("os_installer_category_id");
        label = rs.getString("label");
        description = rs.getString("description");
        enabled = rs.getInt("enabled") == 1;
        visible = rs.getInt("visible") == 1;
        value = rs.getInt("value") == 1;
    }

    public int getCategoryID()
    {
        return categoryID;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
