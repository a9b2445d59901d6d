/*
 * Searches a fixed, in-memory collection of built-in apps by case-insensitive substring on app
 * name or bundle ID and turns each hit into a SearchableApp. The static factories pick the source
 * collection, macOS or iOS.
 */
package com.pelreren.jss.objects.app.searchableapps;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.classroom.AppleBuiltInApp;
import com.pelreren.jss.objects.classroom.CasperFocusAppleBuiltInAppChecker;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class BuiltInAppRepository implements SearchableAppRepository
{
    private final Collection<AppleBuiltInApp> builtInApps;

    BuiltInAppRepository(Collection<AppleBuiltInApp> builtInApps)
    {
        this.builtInApps = builtInApps;
    }

    public static BuiltInAppRepository getOSXRepo()
    {
        return new BuiltInAppRepository(MacOSAppleBuiltInApps.getAppleBuiltInApps());
    }

    public static BuiltInAppRepository getIOSRepo()
    {
        return new BuiltInAppRepository(CasperFocusAppleBuiltInAppChecker.getAppleBuiltInApps());
    }

    @Override
    public List<SearchableApp> getSearchableApps(String term, int maxResultSetSize)
    {
        List<SearchableApp> apps = Lists.newArrayList();
        // LITERAL makes characters such as "." or "*" in the term match only themselves, so
        // "com.x" cannot match "comYx".
        Pattern termRgx = Pattern.compile(term, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
        for (AppleBuiltInApp appleBuiltInApp : builtInApps)
        {
            if (!termMatchesApp(termRgx, appleBuiltInApp)) continue;
            SearchableApp app = new SearchableApp();
            app.setAppName(appleBuiltInApp.getAppName());
            app.setBundleID(appleBuiltInApp.getBundleId());
            apps.add(app);
            // The check runs only after an add, so a limit of 5 stops at the fifth hit, but a
            // limit of zero or less never matches and every hit is returned.
            if (apps.size() == maxResultSetSize) break;
        }
        return apps;
    }

    private boolean termMatchesApp(Pattern termRgx, AppleBuiltInApp appleBuiltInApp)
    {
        // find() matches anywhere in the text, so the term "mail" hits both the name "Mail" and a
        // bundle ID such as "x.mobilemail".
        return termRgx.matcher(appleBuiltInApp.getAppName()).find()
                || termRgx.matcher(appleBuiltInApp.getBundleId()).find();
    }
}
