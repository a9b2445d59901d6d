/*
 * Holds one category of an OS installer package's choices, filled either from a database row or
 * through setters. Its items are kept in a separate list that the row constructor does not load;
 * callers fill it through getItems.
 */
package com.pelreren.jss.objects.packages;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of choices an OS installer package offers (a row of os_installer_categories), with
 * its items: whether it is shown, can be changed, and is chosen.
 */
public class OSInstallerCategory
{
    /**
     * -1 until the object is read from a row or setId is called.
     */
    private int id = -1;
    /**
     * Ties the category to the id of the package whose installer offers it.
     */
    private int packageID = -1;
    private String label = "";
    private String description = "";
    private boolean enabled;
    private boolean visible;
    private boolean value;
    /**
     * Final and created empty, so getItems always hands out the same list for the object's
     * lifetime.
     */
    private final List<OSInstallerItem> items = new ArrayList<OSInstallerItem>();

    public OSInstallerCategory()
    {
    }

    /**
     * Reads only the category's own columns; its items must be added afterwards through getItems.
     */
    public OSInstallerCategory(ResultSet rs) throws SQLException
    {
        id = rs.getInt("os_installer_category_id");
        packageID = rs.getInt("package_id");
        label = rs.getString("label");
        description = rs.getString("description");
        // Flags are stored as ints, and any value other than 1 (0, 2, -1) reads as false.
        enabled = rs.getInt("enabled") == 1;
        visible = rs.getInt("visible") == 1;
        value = rs.getInt("value") == 1;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getPackageID()
    {
        return packageID;
    }

    public void setPackageID(int packageID)
    {
        this.packageID = packageID;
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

    /**
     * The live list, so callers add items to it directly.
     */
    public List<OSInstallerItem> getItems()
    {
        return items;
    }
}
