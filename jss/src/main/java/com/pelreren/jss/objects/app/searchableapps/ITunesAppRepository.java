/*
 * Runs a remote store search for one store entity type and copies each result's name and bundle ID
 * into a SearchableApp, keeping the order the search returns.
 */
package com.pelreren.jss.objects.app.searchableapps;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

public class ITunesAppRepository implements SearchableAppRepository
{
    StoreSearchEntity entity;

    public ITunesAppRepository(StoreSearchEntity entity)
    {
        this.entity = entity;
    }

    @Override
    public List<SearchableApp> getSearchableApps(String term, int maxResultSetSize)
    {
        List<SearchableApp> apps = Lists.newArrayList();
        // The option list is built for the "US" store with the term and this repository's entity,
        // and it is then extended, so it must be mutable.
        List<NameValuePair> pairs = ITunesStoreUtils.getDefaultOptions("US", term, entity);
        // The limit is sent as a string, e.g. 15 becomes "15"; nothing is trimmed here, so the
        // result count is whatever the search returns.
        pairs.add(new NameValuePair("limit", ""+maxResultSetSize));
        for (AppStoreSearchResult result : ITunesStoreUtils.performSearch(pairs))
        {
            SearchableApp app = new SearchableApp();
            app.setAppName(result.getName());
            app.setBundleID(result.getBundleID());
            apps.add(app);
        }
        return apps;
    }
}
