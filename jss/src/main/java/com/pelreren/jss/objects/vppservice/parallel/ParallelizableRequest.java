package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceRequest;

/**
 * Base class for requests whose results come in batches that can be fetched in parallel
 */
public abstract class ParallelizableRequest<T extends ParallelizableResponse> extends VppServiceRequest<T>
{
	/**
	 * Both start null; the token comes from the first response, and the index picks which batch a
	 * copy fetches.
	 */
	private String batchToken = null;
	private Integer overrideIndex = null;

	public Integer getOverrideIndex() { return overrideIndex; }
	public void setOverrideIndex(Integer overrideIndex) { this.overrideIndex = overrideIndex; }

	public String getBatchToken() { return batchToken; }
	public void setBatchToken(String batchToken) { this.batchToken = batchToken; }
}
