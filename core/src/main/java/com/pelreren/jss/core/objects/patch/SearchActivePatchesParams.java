package com.pelreren.jss.core.objects.patch;

import com.pelreren.jss.core.objects.search.Filter;
import com.pelreren.jss.core.objects.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters used for searching active patches.
 */
public class SearchActivePatchesParams extends SearchParams {

	private List<Filter> filter = new ArrayList<Filter>();

	/**
	 * @return the filter
	 */
	public List<Filter> getFilter() {
		// Returns the live list; filters are added to it directly, as there is no setter.
		return filter;
	}
}
