/*
 * Builds a new request of the same concrete type as the one given, carrying over its batch token,
 * override index and type-specific fields, so each batch can be fetched by its own sub-request
 * while the original stays unchanged.
 */
package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.parallel.requests.ListLicensesRequest;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListUsersRequest;

/**
 * Helper class to copy parallelizable requests
 */
public class ParallelizableRequestFactory<T extends ParallelizableResponse>
{
	/**
	 * The casts back to ParallelizableRequest<T> are unchecked because each branch builds a
	 * concrete subclass whose type argument the compiler cannot match to T.
	 */
	@SuppressWarnings("unchecked")
	public ParallelizableRequest<T> copy(ParallelizableRequest<T> reqToCopy)
	{
		if(reqToCopy instanceof ListLicensesRequest)
		{
			ListLicensesRequest originalReq = (ListLicensesRequest)reqToCopy;
			ListLicensesRequest copy = new ListLicensesRequest();

			copy.setBatchToken(originalReq.getBatchToken());
			copy.setSinceModifiedToken(originalReq.getSinceModifiedToken());
			copy.setAdamId(originalReq.getAdamId());
			copy.setPricingParam(originalReq.getPricingParam());
			copy.setsToken(originalReq.getsToken());
			copy.setAssignedOnly(originalReq.getAssignedOnly());
			// The override index is copied too, so the copy matches the original; the helper
			// overwrites it per batch afterwards.
			copy.setOverrideIndex(originalReq.getOverrideIndex());
			
			return (ParallelizableRequest<T>) copy;
		}
		else if(reqToCopy instanceof ListUsersRequest)
		{
			ListUsersRequest originalReq = (ListUsersRequest)reqToCopy;
			ListUsersRequest copy = new ListUsersRequest();

			copy.setBatchToken(originalReq.getBatchToken());
			copy.setSinceModifiedToken(originalReq.getSinceModifiedToken());
			copy.setIncludeRetired(originalReq.getIncludeRetired());
			copy.setsToken(originalReq.getsToken());
			copy.setOverrideIndex(originalReq.getOverrideIndex());
			
			return (ParallelizableRequest<T>) copy;
		}
		else { throw new IllegalArgumentException("The request to copy was not a supported ParallelizableRequest."); }
	}
}
