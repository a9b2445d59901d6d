/*
 * Wraps one repository search as a Callable so it can run on a thread pool. The repository, term
 * and limit are fixed at construction, and call forwards them to getSearchableApps unchanged.
 */
package com.pelreren.jss.objects.app.searchableapps;

import java.util.List;
import java.util.concurrent.Callable;

public class SearchCallable implements Callable<List<SearchableApp>>
{
    private final SearchableAppRepository repo;
    private final String term;
    private final int maxResultSetSize;

    public SearchCallable(SearchableAppRepository repo, String term, int maxResultSetSize)
    {
        this.repo = repo;
        this.term = term;
        this.maxResultSetSize = maxResultSetSize;
    }

    @Override
    public List<SearchableApp> call() throws Exception
    {
        return repo.getSearchableApps(term, maxResultSetSize);
    }
}
