/*
 * Holds the batch data a paged response carries: the total batch count and the batch token that
 * later requests reuse.
 */
package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * Base class for responses that carry batch information for parallel fetching
 */
public class ParallelizableResponse extends VppServiceResponse
{
	/**
	 * Null when absent; the helper then treats it as zero further batches.
	 */
	private Integer totalBatchCount = null;
	private String batchToken = null;

	public String getBatchToken() { return batchToken; }
	public void setBatchToken(String batchToken) { this.batchToken = batchToken; }

	public Integer getTotalBatchCount() { return totalBatchCount; }
	public void setTotalBatchCount(Integer totalBatchCount) { this.totalBatchCount = totalBatchCount; }
}
