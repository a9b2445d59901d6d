package com.pelreren.jss.objects.app.searchableapps;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An app that a search can offer by name and bundle ID; rows of searchable_app_cache read back as
 * these.
 */
public class SearchableApp
{
    private String appName;
    private String bundleID;

    public SearchableApp()
    {
    }

    /**
     * Reads the app_name and bundle_id columns of the row the caller has positioned; SQL NULL
     * leaves the field null.
     */
    public SearchableApp(ResultSet rs) throws SQLException
    {
        appName = rs.getString("app_name");
        bundleID = rs.getString("bundle_id");
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getBundleID()
    {
        return bundleID;
    }

    public void setBundleID(String bundleID)
    {
        this.bundleID = bundleID;
    }
}
