/*
 * Describes the server that raised an event: its institution, host address, web application path,
 * full URL and a cluster-master flag. It is a mutable bean with unchecked setters, so each field
 * reads null or false until set.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * The server that raised an event.
 */
public class JSSEventShell implements JAMFEventObject
{
    private String institution;
    private String hostAddress;
    private String webApplicationPath;
    /**
     * The URL is stored on its own; nothing here builds it from the host address and path or keeps
     * the three consistent.
     */
    private String jssUrl;
    private boolean isClusterMaster;

    public String getInstitution()
    {
        return institution;
    }

    public void setInstitution(String institution)
    {
        this.institution = institution;
    }

    public String getHostAddress()
    {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress)
    {
        this.hostAddress = hostAddress;
    }

    public String getWebApplicationPath()
    {
        return webApplicationPath;
    }

    public void setWebApplicationPath(String webApplicationPath)
    {
        this.webApplicationPath = webApplicationPath;
    }

    public String getJssUrl()
    {
        return jssUrl;
    }

    public void setJssUrl(String jssUrl)
    {
        this.jssUrl = jssUrl;
    }

    public boolean getIsClusterMaster()
    {
        return isClusterMaster;
    }

    public void setIsClusterMaster(boolean isClusterMaster)
    {
        this.isClusterMaster = isClusterMaster;
    }
}
