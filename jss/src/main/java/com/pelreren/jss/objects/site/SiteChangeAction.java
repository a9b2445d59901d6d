/*
 * Works out how an object's site assignments differ from what is stored. The constructor takes the
 * object's current sites minus any with ID -1, loads the stored sites through SiteHelper, and
 * fills the added and removed sets by list difference. All work happens at construction, so the
 * getters and sitesChanged only read results.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.List;

public class SiteChangeAction
{
    private Sites sitesRemoved = new Sites();
    private Sites sitesAdded = new Sites();
    private Sites currentSites = new Sites();
    
    public SiteChangeAction(CRUDObject crudObject)
    {
        currentSites = new Sites(crudObject.getSites());
        // Site ID -1 is dropped so it is never counted as an added site.
        Site noSite = currentSites.getSiteById(-1);
        if(noSite != null) currentSites.remove(noSite);


        Sites sitesInDatabase = SiteHelper.getSitesForObject(crudObject.getID(), crudObject.getObjectID());


        // With nothing on either side, the added and removed sets stay empty and sitesChanged
        // returns false.
        if (currentSites.size() == 0 && sitesInDatabase.size() == 0)
        {
            return;
        }

        // Example: current {A,B} and stored {B,C} give added {A} and removed {C}; B, being in
        // both, is in neither.
        computeSitesAdded(currentSites, sitesInDatabase);
        computeSitesRemoved(currentSites, sitesInDatabase);
    }
    private void computeSitesAdded(Sites sitesFromRequest, Sites sitesInDatabase)
    {
        List<Site> tempList = new ArrayList<>();

        tempList.addAll(sitesFromRequest);
        tempList.removeAll(sitesInDatabase);

        this.sitesAdded.addAll(tempList);
    }
    private void computeSitesRemoved(Sites sitesFromRequest, Sites sitesInDatabase)
    {
        List<Site> tempList = new ArrayList<>();

        tempList.addAll(sitesInDatabase);
        tempList.removeAll(sitesFromRequest);

        this.sitesRemoved.addAll(tempList);
    }

    public Sites getSitesRemoved()
    {
        return new Sites(sitesRemoved);
    }
    public Sites getSitesAdded()
    {
        return new Sites(sitesAdded);
    }
    public Sites getCurrentSites()
    {
        return new Sites(currentSites);
    }
    public boolean sitesChanged()
    {
        return sitesAdded.size() > 0 || sitesRemoved.size() > 0;
    }
}
