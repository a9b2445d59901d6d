/*
 * Runs one search on several repositories in parallel on the shared thread pool. It then merges
 * their results in the order the repositories were given and trims the list to the limit. The
 * macOS instance combines built-in apps with the Mac store. The iOS instance puts in-house apps
 * first, then built-in apps, then the iPad store. ajaxGetSearchableApps runs the same search for a
 * request parameter and writes the hits as XML.
 */
package com.pelreren.jss.objects.app.searchableapps;

import com.google.common.collect.Lists;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.XMLUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SearchableAppRepoImpl implements SearchableAppRepository
{
    public static final String AJAX_SEARCH_APP_REPOSITORIES = "AJAX_SEARCH_APP_REPOSITORIES";
    public static final String SEARCH_TERM = "SEARCH_TERM";
    public static final String BUNDLE_ID = "BUNDLE_ID";
    public static final String APP_NAME = "APP_NAME";
    /**
     * A fixed-size list from Arrays.asList; its order decides which repository's hits survive
     * trimming.
     */
    private List<SearchableAppRepository> repositories;

    SearchableAppRepoImpl(SearchableAppRepository... repositories)
    {
        this.repositories = Arrays.asList(repositories);
    }

    public static SearchableAppRepoImpl getMacOSInstance()
    {
        return new SearchableAppRepoImpl(BuiltInAppRepository.getOSXRepo(), new ITunesAppRepository(StoreSearchEntity.MacApp));
    }

    public static SearchableAppRepoImpl getIOSInstance()
    {
        return new SearchableAppRepoImpl(new InHouseAppRepository(), BuiltInAppRepository.getIOSRepo(), new ITunesAppRepository(StoreSearchEntity.iPadApp));
    }

    public void ajaxGetSearchableApps(Document xmldoc, Element root, HttpServletRequest request)
    {

        String term = request.getParameter(SEARCH_TERM);
        // The limit here is fixed at 15, whatever the request asks for.
        List<SearchableApp> allApps = getSearchableApps(term, 15);
        for (SearchableApp app : allApps)
        {
            // Name and bundle ID are added as sibling elements under root, so a reader pairs each
            // APP_NAME with the BUNDLE_ID that follows it.
            XMLUtils.addElementToDocument(xmldoc, root, APP_NAME, app.getAppName());
            XMLUtils.addElementToDocument(xmldoc, root, BUNDLE_ID, app.getBundleID());
        }
    }

    @Override
    public List<SearchableApp> getSearchableApps(String term, int maxResultSetSize)
    {
        List<Future<List<SearchableApp>>> appFutures = getFutures(term, maxResultSetSize);
        List<SearchableApp> allApps = getApps(appFutures);
        // Each repository gets the full limit, so before trimming the merged list can hold that
        // many hits per repository. Example: on iOS with 5 in-house, 4 built-in and 15 store hits
        // (24 in all) and a limit of 15, the 9 local hits and the first 6 store hits are kept.
        return limitApps(allApps, maxResultSetSize);
    }

    private List<Future<List<SearchableApp>>> getFutures(String term, int maxResultSetSize)
    {
        List<Future<List<SearchableApp>>> appFutures = Lists.newArrayList();
        for (SearchableAppRepository repo : repositories)
        {
            // All searches are submitted before any result is awaited, so the repositories run at
            // the same time.
            appFutures.add(ThreadPool.submitCallable(new SearchCallable(repo, term, maxResultSetSize)));
        }
        return appFutures;
    }

    private List<SearchableApp> getApps(List<Future<List<SearchableApp>>> appFutures)
    {
        List<SearchableApp> allApps = Lists.newArrayList();
        for (Future<List<SearchableApp>> appFuture : appFutures)
        {
            try
            {
                // get() blocks until that repository finishes. Waiting in list order keeps the
                // results grouped by repository, and a repository that throws adds nothing.
                allApps.addAll(appFuture.get());
            }
            catch (Exception e)
            {
                //Ignored
            }
        }
        return allApps;
    }

    private List<SearchableApp> limitApps(List<SearchableApp> allApps, int maxResultSetSize)
    {
        int resultSetSize = Math.min(maxResultSetSize, allApps.size());
        // Returns a subList view backed by the merged list, not a new list.
        return allApps.subList(0, resultSetSize);
    }
}
