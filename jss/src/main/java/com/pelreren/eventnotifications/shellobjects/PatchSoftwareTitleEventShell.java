/*
 * Describes a patch software title, with its id, name, latest version, last-update value and
 * report URL, as a mutable bean whose setters store values unchecked.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A patch software title as events describe it.
 */
public class PatchSoftwareTitleEventShell implements JAMFEventObject
{
    private int jssID;
    private String name;
    /**
     * The latest version is kept as text, so no version ordering is done in this class.
     */
    private String latestVersion;
    /**
     * A long whose unit and epoch are not fixed here; it reads 0 until setLastUpdate runs.
     */
    private long lastUpdate;
    private String reportUrl;

    public int getJssID()
    {
        return jssID;
    }

    public void setJssID(int jssID)
    {
        this.jssID = jssID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLatestVersion()
    {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion)
    {
        this.latestVersion = latestVersion;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public String getReportUrl()
    {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl)
    {
        this.reportUrl = reportUrl;
    }
}
