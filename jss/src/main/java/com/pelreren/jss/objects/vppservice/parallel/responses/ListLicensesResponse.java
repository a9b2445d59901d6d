package com.pelreren.jss.objects.vppservice.parallel.responses;

import com.pelreren.jss.objects.vppservice.beans.License;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableResponse;

import java.util.List;

/**
 * One batch of the getLicenses service. The last batch carries the since modified token
 * that the next incremental request starts from.
 */
public class ListLicensesResponse extends ParallelizableResponse
{
	/**
	 * Stays null when the reply has no licenses list, so check before iterating.
	 */
	private List<License> licenses = null;
	private String sinceModifiedToken = null;

	public List<License> getLicenses() { return licenses; }

	public String getSinceModifiedToken() { return sinceModifiedToken; }
}
