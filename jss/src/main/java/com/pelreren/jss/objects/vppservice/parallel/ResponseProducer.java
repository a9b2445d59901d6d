/*
 * Runs on the thread pool and sends its list of requests one after another over its own
 * connection, allowing up to five retries for each. Each response goes into the shared queue as a
 * ResponsePill, and a DonePill follows once every request has succeeded. A null response or an
 * interruption puts a PoisonPill there instead, and the monitor reading that queue stops on it.
 */
package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Class that creates a thread that will process a list of requests and add the 
 * responses to a blocking queue in the order received. If an error happens, it
 * will add a poison pill and attempt to terminate. 
 */
class ResponseProducer<T extends ParallelizableResponse> extends PriorityRunnable
{
	private static final Logger jamfLog = Logger.getLogger(ResponseProducer.class);
	
	private static final int MAX_RETRIES = 5;
	
	private final List<ParallelizableRequest<T>> requests; 
	private final BlockingQueue<Drop> responseQueueIn;
	private final VppServiceConnection connection;
	private final RetryAfterStrategy listener;
	
	public ResponseProducer(List<ParallelizableRequest<T>> requests,
							VppServiceConnection connection,
							RetryAfterStrategy listener,
							BlockingQueue<Drop> responseQueueIn) 
	{
		this.requests = requests;
		this.responseQueueIn = responseQueueIn;
		this.connection = connection;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		try
		{
			for(ParallelizableRequest<T> req: requests)
			{
				// Requests are sent in list order and each waits for the previous one, so
				// responses enter the queue in that order.
				T response = connection.sendWithRetries(req, listener, MAX_RETRIES);
				// A null result after all retries counts as failure: the remaining requests are
				// skipped and no DonePill is sent.
				if(response == null) 
				{ 
					jamfLog.debug("The response for the request to " + req.getService().getValue() + " was null.");
					responseQueueIn.put(new Drop.PoisonPill()); 
					return;
				}
				
				responseQueueIn.put(new Drop.ResponsePill(response));
			}
			
			responseQueueIn.put(new Drop.DonePill());
			jamfLog.debug("This ResponseProducer is finishing successfully.");
		}
		catch (InterruptedException e)
		{
			jamfLog.error("The thread was killed while trying to add a drop to the VPP response queue.", e);
			// add does not block, which matters because this thread is already interrupted; the
			// flag is restored just after.
			responseQueueIn.add(new Drop.PoisonPill());
			Thread.currentThread().interrupt();
		}
		finally 
		{
			// Runs on every exit, including the early return after a null response, so each
			// producer's own connection is always shut down.
			connection.shutdown();
		}

	}
}
