/*
 * Keeps site-change handlers grouped by trigger and runs them against a SiteChangeAction, passing
 * each handler the sites its trigger selects.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.objects.users.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteDependencies {
    private Map<SiteDependency.SiteDependencyTrigger, List<SiteDependency>> dependencyMap = new HashMap<>();

    public void addDependency(SiteDependency.SiteDependencyTrigger siteDependencyTrigger, SiteDependency siteDependency)
    {
        // Lists are created on first use; a dependency added twice is kept twice and runs twice.
        if(dependencyMap.get(siteDependencyTrigger) == null)
        {
            dependencyMap.put(siteDependencyTrigger, new ArrayList<>());
        }

        dependencyMap.get(siteDependencyTrigger).add(siteDependency);
    }

    public void processSiteDependencies(User user, SiteChangeAction siteChangeAction, SiteDependency.SiteDependencyTrigger siteDependencyTrigger)
    {
        List<SiteDependency> dependencies = dependencyMap.get(siteDependencyTrigger);
        // nothing registered for this trigger
        if(dependencies == null) return;

        for(SiteDependency siteDependency : dependencies)
        {
            // getRelevantSites is called once per dependency, so each handler gets its own result.
            siteDependency.processDependency(user, siteDependencyTrigger.getRelevantSites(siteChangeAction));
        }
    }

    public void processSiteDependencies(User user, SiteChangeAction siteChangeAction)
    {
        // Triggers run in HashMap key order, which is unspecified; within one trigger, handlers
        // run in the order they were added.
        for(SiteDependency.SiteDependencyTrigger siteDependencyTrigger : dependencyMap.keySet())
        {
            processSiteDependencies(user, siteChangeAction, siteDependencyTrigger);
        }
    }
}
