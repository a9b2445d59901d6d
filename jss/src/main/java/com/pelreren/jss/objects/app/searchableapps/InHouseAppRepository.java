/*
 * Adapts in-house mobile device apps into SearchableApp results. Both the matching on the term and
 * the size limit are left to MobileDeviceAppHelper.getInHouseApps, and this class only copies the
 * name and bundle ID, keeping that order.
 */
package com.pelreren.jss.objects.app.searchableapps;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;

import java.util.List;

public class InHouseAppRepository implements SearchableAppRepository
{
    @Override
    public List<SearchableApp> getSearchableApps(String term, int maxResultSetSize)
    {
        List<SearchableApp> apps = Lists.newArrayList();
        for (MobileDeviceApp result : MobileDeviceAppHelper.getInHouseApps(term, maxResultSetSize))
        {
            SearchableApp app = new SearchableApp();
            app.setAppName(result.getName());
            app.setBundleID(result.getBundleID());
            apps.add(app);
        }
        return apps;

    }
}
