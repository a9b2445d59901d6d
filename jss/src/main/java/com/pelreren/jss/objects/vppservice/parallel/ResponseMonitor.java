package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Collects the drops that the producers write to a shared queue and forwards
 * the responses to the out queue until every producer has finished or a
 * poison pill arrives.
 */
class ResponseMonitor extends PriorityRunnable
{
	private static final Logger jamfLog = Logger.getLogger(ResponseMonitor.class);
	
	private final BlockingQueue<Drop> responseQueueIn;
	private final BlockingQueue<Drop> responseQueueOut;
	private final List<Future> futures;
	private final int threadCount;
	
	public ResponseMonitor(
			BlockingQueue<Drop> responseQueueIn,
			BlockingQueue<Drop> responseQueueOut,
			List<Future> futures,
			int threadCount)
	{
		this.responseQueueIn = responseQueueIn;
		this.responseQueueOut = responseQueueOut;
		this.futures = futures;
		this.threadCount = threadCount;
	}
	
	/**
	 * Run method for a monitor that will keep track of progress in the response
	 * queue compared to the thread count provided. A successful request is only
	 * considered done once threadCount + 1 DonePills have been received (one per
	 * producer plus one for the initial request).
	 */
	@Override
	public void run()
	{
		// The initial request adds one DonePill, so threadCount + 1 are needed; with threadCount 0
		// a single DonePill ends the loop.
		int numDone = 0;
		int numResponseDropsSeen = 0;
		boolean done = false;
		try
		{
			Drop d = responseQueueIn.take();
			// A PoisonPill stops the loop even if DonePills are still due, so later responses are
			// dropped.
			while(!done && !(d instanceof Drop.PoisonPill))
			{
				if(d instanceof Drop.DonePill) 
				{
					numDone++;
					jamfLog.debug(numDone + " of " + (threadCount + 1) + " DonePills have been received.");
				}
				else
				{
					numResponseDropsSeen++;
					responseQueueOut.put(d);
					jamfLog.debug("Put a response in the out queue.");
				}
				
				// Calling take after the last DonePill would block forever, since no producer
				// writes again.
				if(numDone < threadCount + 1) { d = responseQueueIn.take(); }
				else { done = true; }
			}
			
			if(d instanceof Drop.PoisonPill) 
			{
				jamfLog.debug("ResponseMonitor encountered a poison pill; canceling all ResponseProducers.");
				// Interrupts running producers so they stop sending requests after the result is
				// already a failure.
				for(Future f : futures) { f.cancel(true); }
			}
			
			// now put the final drop in the queue
			responseQueueOut.put(d);
			jamfLog.debug("Finished the ResponseMonitor having seen " + numResponseDropsSeen + 
					" Responses. The final pill was: " + d);
		}
		catch (InterruptedException e)
		{
			jamfLog.error("The VPP license request monitor thread was interrupted.", e);
			for(Future f : futures) { f.cancel(true); }
			// Uses add, not put, because the thread is already interrupted and the unbounded queue
			// never blocks.
			responseQueueOut.add(new Drop.PoisonPill());
			Thread.currentThread().interrupt();
		}
	}
}
