/*
 * Declares a handler that reacts to site changes for a user, along with the triggers that pick
 * which sites of a SiteChangeAction it receives.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.objects.users.User;

public interface SiteDependency {
    public enum SiteDependencyTrigger
    {
        SiteAdded{public Sites getRelevantSites(SiteChangeAction siteChangeAction){return siteChangeAction.getSitesAdded();}},
        SiteRemoved{public Sites getRelevantSites(SiteChangeAction siteChangeAction){return siteChangeAction.getSitesRemoved();}},
        /**
         * SiteRefresh and UserChanged both pass the full current set rather than a difference.
         */
        SiteRefresh{public Sites getRelevantSites(SiteChangeAction siteChangeAction){return siteChangeAction.getCurrentSites();}},
        UserChanged{public Sites getRelevantSites(SiteChangeAction siteChangeAction){return siteChangeAction.getCurrentSites();}},
        ;

        public abstract Sites getRelevantSites(SiteChangeAction siteChangeAction);
    }

    public void processDependency(User user, Sites sites);
}
