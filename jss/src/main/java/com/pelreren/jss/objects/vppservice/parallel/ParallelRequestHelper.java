package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.threading.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Helper class that sends an initial request and then spreads the remaining
   batches over a series of {@link ResponseProducer}s, monitored by a
   {@link ResponseMonitor}. The returned queue receives a ResponsePill for each
   response, followed by a final DonePill on success or a PoisonPill on failure.
 */
public class ParallelRequestHelper<T extends ParallelizableResponse>
{
	private static final Logger jamfLog = Logger.getLogger(ParallelRequestHelper.class);
	private static final int MAX_THREADS = 5;
	private static final int MAX_RETRIES = 5;

	private final VppServiceConnGenerator connGen;
	private final RetryAfterStrategy listener;

	public ParallelRequestHelper(VppServiceConnGenerator connGenerator, RetryAfterStrategy listener)
	{
		this.connGen = connGenerator;
		this.listener = listener;
	}
	
	/**
	 * On a null first response the returned queue holds only one PoisonPill. Otherwise it receives
	 * every ResponsePill, then one DonePill, or a PoisonPill if any producer fails or the monitor
	 * is interrupted.
	 */
	public BlockingQueue<Drop> makeParallelRequest(ParallelizableRequest<T> req, ParallelizableRequestFactory<T> requestFactory)
	{
		List<Future> futures = new ArrayList<>();
		
		// start the sequence of orchestrating to get the response pills generated
		T resp = connGen.newConn().sendWithRetries(req, listener, MAX_RETRIES);
		// Failing the first request means there is no batch token or batch count, so no producers
		// are started.
		if(resp == null)
		{
			BlockingQueue<Drop> responseQueueOut = new LinkedBlockingQueue<>(1);
			responseQueueOut.add(new Drop.PoisonPill());
			return responseQueueOut;
		}

		// Unboxed from Integer; a response without a total batch count is treated as zero
		// further batches.
		Integer batchCount = resp.getTotalBatchCount();
		int totalBatchCount = batchCount == null ? 0 : batchCount;
		// Caps producers at five; with 3 batches only 3 threads start, with 0 batches none do.
		int threadCount = Math.min(totalBatchCount, MAX_THREADS);
		
		// Every copy made by buildRequests inherits this token, so it must be set before the loop.
		req.setBatchToken(resp.getBatchToken());
		BlockingQueue<Drop> responseQueueIn = new LinkedBlockingQueue<>();
		BlockingQueue<Drop> responseQueueOut = new LinkedBlockingQueue<>();
		
		try
		{
			// add the first response AND a done pill, since the initial request counts as one finished producer
			responseQueueIn.put(new Drop.ResponsePill(resp));
			// The monitor waits for threadCount + 1 DonePills, and this one stands for the initial
			// request.
			responseQueueIn.put(new Drop.DonePill());
		}
		catch(InterruptedException e)
		{
			jamfLog.error("The parallel request setup was interrupted while attempting to put a pill in the queue.", e);
			responseQueueOut.add(new Drop.PoisonPill());
			// Also poisons the in queue, which no monitor has been started to read yet.
			responseQueueIn.add(new Drop.PoisonPill());
			Thread.currentThread().interrupt();
			return responseQueueOut;
		}
		
		if(threadCount > 0)
		{
			for(int i = 0; i < threadCount; i++)
			{
				// With 12 batches and 5 threads, thread 0 gets indexes 1, 6, 11 and thread 4 gets
				// 5, 10.
				List<ParallelizableRequest<T>> requests = buildRequests(req, requestFactory, i, totalBatchCount, threadCount);
				futures.add(ThreadPool.submit(new ResponseProducer<>(requests, connGen.newConn(), listener, responseQueueIn)));
			}
		}
		
		// Started after every producer is submitted so the futures list is complete when it may be
		// cancelled.
		ThreadPool.submit(new ResponseMonitor(responseQueueIn, responseQueueOut, futures, threadCount));

		return responseQueueOut;
	}
	
	/**
	 * Helper method that creates a list of sub-requests to attempt.
	 * Each thread gets every skip-th batch index, starting at thread + 1 and
	 * ending no later than end, so the batches are spread evenly over the producers.
	 */
	private List<ParallelizableRequest<T>> buildRequests(ParallelizableRequest<T> requestToCopy, ParallelizableRequestFactory<T> factory, int thread, int end, int skip) 
	{
		List<ParallelizableRequest<T>> range = new ArrayList<>();
		// A skip of 0 would loop forever, but callers only reach this with threadCount above zero.
		for (int i = thread+1; i <= end; i += skip) 
		{
			ParallelizableRequest<T> copy = factory.copy(requestToCopy);
			copy.setOverrideIndex(i);
			range.add(copy);
		}
		return range;
	}
}
