/*
 * Search contract for each app source: apps matching a term, within a given result size.
 */
package com.pelreren.jss.objects.app.searchableapps;

import java.util.List;

public interface SearchableAppRepository
{
    List<SearchableApp> getSearchableApps(String term, int maxResultSetSize);

}
