package com.pelreren.jss.core.objects.patch;

import com.pelreren.jss.core.objects.search.Filter;
import com.pelreren.jss.core.objects.search.OrderBy;
import com.pelreren.jss.core.objects.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters used for getting patch history for active patches.
 */
public class SearchActivePatchHistoryParams extends SearchParams {

	private int patchId;
	private List<Filter> filter;

	/**
	 * The filter list is kept as passed, not copied; a null list stays null.
	 */
	public SearchActivePatchHistoryParams(int pageNumber, int pageSize, boolean loadToEnd, List<OrderBy> orderByList,
			List<Filter> filter, int patchId) {

		super(pageNumber, pageSize, loadToEnd, orderByList);
		this.patchId = patchId;
		this.filter = filter;
	}

	/**
	 * Starts with an empty filter list so callers can add to it; patchId stays 0 and the paging
	 * fields keep their defaults.
	 */
	public SearchActivePatchHistoryParams() {
		filter = new ArrayList<Filter>();
	}

	/**
	 * @return A patch id.
	 */
	public int getPatchId() {
		return patchId;
	}

	/**
	 * @param patchId - A patch id.
	 */
	public void setPatchId(final int patchId) {
		this.patchId = patchId;
	}

	/**
	 * @return the filter
	 */
	public List<Filter> getFilter() {
		return filter;
	}

	/**
	 * @param filter the filter
	 */
	public void setFilter(final List<Filter> filter) {
		this.filter = filter;
	}

}
