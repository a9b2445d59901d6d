/*
 * Carries paging and ordering settings inherited from SearchParams, plus a patch policy id, a
 * latest flag and a list of filters for looking up patch policy logs.
 */
package com.pelreren.jss.core.objects.patch;

import com.pelreren.jss.core.objects.search.Filter;
import com.pelreren.jss.core.objects.search.OrderBy;
import com.pelreren.jss.core.objects.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters used for getting patch policy logs.
 */
public class SearchPatchPolicyLogsParams extends SearchParams {

	private int patchPolicyId;
	/**
	 * Starts false; only the full constructor or setLatest can turn it on.
	 */
	private boolean latest = false;
	private List<Filter> filter;

	/**
	 * Stores the given filter list as is, so passing null leaves getFilter returning null.
	 */
	public SearchPatchPolicyLogsParams(int pageNumber, int pageSize, boolean loadToEnd, List<OrderBy> orderByList, List<Filter> filter, int patchPolicyId, boolean latest) {

		super(pageNumber, pageSize, loadToEnd, orderByList);
		this.filter = filter;
		this.patchPolicyId = patchPolicyId;
		this.latest = latest;
	}
	
	/**
	 * Starts with an empty mutable filter list, the policy id at 0 and latest false; the implicit
	 * superclass call supplies an empty order list.
	 */
	public SearchPatchPolicyLogsParams() {
		filter = new ArrayList<Filter>();
	}

	public int getPatchPolicyId() {
		return patchPolicyId;
	}

	public void setPatchPolicyId(final int patchPolicyId) {
		this.patchPolicyId = patchPolicyId;
	}
	
	public boolean isLatest() {
		return latest;
	}
	
	public void setLatest(final boolean latest) {
		this.latest = latest;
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
