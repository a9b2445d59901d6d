package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * Empty class to use as an envelope for interfacing with a blocking queue. These
 * are used to communicate between {@link ResponseProducer} and {@link ResponseMonitor} about
 * if the results will come from a list of responses or if all the expected
 * responses have been received.
 */
public abstract class Drop
{
	/**
	 * Package-private constructor, so only the nested pill types in this package can extend Drop
	 * and every consumer sees one of three kinds.
	 */
	Drop() {}

	/** Signals that someone screwed up and none of the results are good. */
	public static class PoisonPill extends Drop {}

	/** This is an actual response. */
	public static class ResponsePill extends Drop
	{
		/**
		 * Carries one response from a producer thread to the monitor and then to the caller.
		 */
		private VppServiceResponse resp;
		public ResponsePill(VppServiceResponse resp) { this.resp = resp; }
		public VppServiceResponse getResp() { return resp; }
	}
	
	/** Indicates that the producing thread was finished. */
	public static class DonePill extends Drop {}
}
