package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.FilterIterator;

/**
 * A wrapper for a JAMF list of CRUDObjects. If sites are enabled and the user is limited to a site,
 * the iterator will only return objects which are assigned to the user's current site.
 */
public class SiteIterable<T extends CRUDObject> implements Iterable<T> {

    /**
     * Iterated lazily, so changes to this list after construction show up in later iterations.
     */
    private List<T> resultList;
    private Account user;

    public SiteIterable(List<T> resultList, Account user) {
        this.resultList = resultList;
        this.user = user;
    }

    @Override
    public Iterator<T> iterator() {
        // The site check runs inside the predicate, so site awareness and the user's current site
        // are read on each element, not fixed when the iterable is built. A user with FULL_ACCESS,
        // or a system without site awareness, sees every object.
        return new FilterIterator(resultList.iterator(), new Predicate() {
            public boolean evaluate(Object object) {
                CRUDObject o = (CRUDObject) object;

                //If sites are enabled and the user is limited to a specific site...
                if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS) {
                    //Check to see if the object is assigned to that site. If it is not,
                    //then skip over it
                    Site currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
                    Sites sites = SiteHelper.getSitesForObject(o);
                    // Objects not assigned to the user's current site are filtered out.
                    if (!sites.contains(currentSite)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
