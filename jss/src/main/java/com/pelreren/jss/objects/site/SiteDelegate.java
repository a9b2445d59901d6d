/*
 * Gives one object, identified by ID and type, its site handling. Sites are read from SiteHelper
 * until an edit set is staged, and after that the staged set is returned instead.
 * initializeSitesForEdit stages a snapshot of the stored sites, while each setSite(s)ForEdit
 * overload funnels into setSitesForEdit.
 */
package com.pelreren.jss.objects.site;

import org.apache.log4j.Logger;

public class SiteDelegate implements MultiSiteable
{   
    private static Logger jamfLog = Logger.getLogger(SiteDelegate.class);
    /**
     * Null means nothing is staged; once set, it is never put back to null here.
     */
    private Sites sitesDuringEdit = null;
    
    private boolean siteAware = false;
    private int objectID = -1;
    private int objectType = -1;
    
    public SiteDelegate(int objectID, int objectType, boolean siteAware)
    {
        this.objectID = objectID;
        this.objectType = objectType;
        this.siteAware = siteAware;
    }

    @Override
    public boolean isSiteAware()
    {
        return siteAware;
    }

    @Override
    public boolean isViewableInSites()
    {
        return isSiteAware();
    }
    
    @Override
    public void initializeSitesForEdit()
    {
        jamfLog.debug("empty setSiteForEdit(): " + sitesDuringEdit);
        setSitesForEdit(SiteHelper.getSitesForObject(objectID, objectType));
        jamfLog.debug("empty setSiteForEdit(): " + sitesDuringEdit);
    }
    
    @Override
    public void setSiteForEdit(Site site)
    {
        Sites sites = new Sites();
        sites.add(site);
        setSitesForEdit(sites);
    }
    
    public void setSiteForEdit(int siteID)
    {
        // ID -1 maps to a new Site() without any lookup.
        setSiteForEdit((siteID == -1) ? new Site() : SiteHelper.getSiteByID(siteID));
    }
    
    public void setSiteForEdit(String siteID)
    {
        // A non-numeric string makes Integer.parseInt throw NumberFormatException.
        setSiteForEdit(Integer.parseInt(siteID));
    }    
    
    @Override
    public void setSitesForEdit(Sites sites)
    {
        jamfLog.debug("setSitesForEdit(" + sites + "): " + sitesDuringEdit);
        sitesDuringEdit = new Sites(sites);
        jamfLog.debug("setSitesForEdit(" + sites + "): " + sitesDuringEdit);
    }

    @Override
    public Site getSite()
    {
        return getSites().getSingleSite();
    }
    
    @Override
    public Sites getSites()
    {
        // While editing, the staged field itself is returned, so changes to the result change the
        // staged set.
        if(sitesDuringEdit == null) return SiteHelper.getSitesForObject(objectID, objectType);
        else return sitesDuringEdit;
    }
    
    @Override
    public SiteDependencies getSiteDependencies()
    {
        // A new SiteDependencies with nothing registered is returned on every call.
        return new SiteDependencies();
    }

    @Override
    public boolean containsSite(Site site)
    {
        return getSites().containsSite(site);
    }

}
