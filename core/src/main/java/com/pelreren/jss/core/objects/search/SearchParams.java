/*
 * Holds the paging settings shared by search parameter classes: a page number, a page size, a
 * load-to-end flag and a list of sort orders.
 */
package com.pelreren.jss.core.objects.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Common parameters for paging.
 */
public class SearchParams {

	private int pageNumber;
	private int pageSize;
	private boolean loadToEnd = false;
	private List<OrderBy> orderBy;

	/**
	 * Stores the order list as given, without copying, so later changes to that list show through
	 * getOrderBy.
	 */
	public SearchParams(int pageNumber, int pageSize, boolean loadToEnd, List<OrderBy> orderByList) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.orderBy = orderByList;
		this.loadToEnd = loadToEnd;
	}
	
	/**
	 * Leaves page number and page size at 0 and loadToEnd false, and starts an empty mutable order
	 * list ready for additions.
	 */
	public SearchParams() {
		orderBy = new ArrayList<OrderBy>();
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Returns the live list, so callers can append orderings in place.
	 */
	public List<OrderBy> getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(final List<OrderBy> orderByList) {
		this.orderBy = orderByList;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(final int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the loadToEnd
	 */
	public boolean isLoadToEnd() {
		return loadToEnd;
	}

	/**
	 * @param loadToEnd the loadToEnd to set
	 */
	public void setLoadToEnd(final boolean loadToEnd) {
		this.loadToEnd = loadToEnd;
	}
}
