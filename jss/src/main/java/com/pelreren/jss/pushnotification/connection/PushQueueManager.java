package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.MapUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Selector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PushQueueManager extends PriorityRunnable
{
	private static final Logger jamfLog = Logger.getLogger( PushQueueManager.class );
	private final Vector<PushNotification<?,?>> threadSafeBuffer;
	/**
	 * This flag is volatile because kill and getInstance read or set it from other threads while
	 * run loops on it.
	 */
	private volatile boolean isAlive;
	/**
	 * True from submission until the run loop ends; guarded by the PushQueueManager class lock.
	 */
	private boolean isRunning;
	private final PushQueue   queue      = new PushQueue();
	private Collection<PushNotificationConnection> connections;
	
	/**
	 * DO NOT MAKE PUBLIC!
	 */
	protected PushQueueManager()
	{
		jamfLog.debug( "Creating New Instance of APNSQueueManager" );
		threadSafeBuffer = new Vector<PushNotification<?,?>>();
		isAlive = false;
		connections = new LinkedList<PushNotificationConnection>();
	}
	
	private static class SingletonHolder
	{
		/**
		 * The holder class is loaded on first access, so the instance is created lazily and only
		 * once, without any locking.
		 */
		public static final PushQueueManager INSTANCE = new PushQueueManager();
	}
	
	/**
	 * Gets the singleton instance of the APNS queue manager.
	 * 
	 * @return the singleton instance of the APNS queue manager.
	 * @throws SlaveCannotSendPushNotificationException if the server is running on a clustered slave node.
	 */
	public synchronized static PushQueueManager getInstance() throws SlaveCannotSendPushNotificationException
	{
		// On a cluster node that is not the master, a running loop is stopped and the call throws,
		// so a non-master node never hands out the manager.
		if( ClusteringHelper.isClusteringEnabled()  && ! ClusteringHelper.isMasterClusterNode() )
		{
			if( SingletonHolder.INSTANCE.isAlive )
			{
				SingletonHolder.INSTANCE.kill();
			}
			
			throw new SlaveCannotSendPushNotificationException();
		}
		else if( SingletonHolder.INSTANCE.isAlive )
		{
			return SingletonHolder.INSTANCE;
		}

		// The runnable is submitted only when no loop is running; a loop still winding down after
		// kill is kept alive instead of starting a second one.
		SingletonHolder.INSTANCE.isAlive = true;
		if( ! SingletonHolder.INSTANCE.isRunning )
		{
			SingletonHolder.INSTANCE.isRunning = true;
			ThreadPool.submit( SingletonHolder.INSTANCE );
		}
		return SingletonHolder.INSTANCE;
	}
	

	@Override
	public void run()
	{
		isAlive = true;
		jamfLog.debug( "Starting APNSQueueManager run loop" );
		
		try
		{
			while ( isAlive )
			{
				if( ThreadPool.shouldNotContinue() )
				{
					jamfLog.warn( "Webapp shutdown, the APNS queue is being interrupted for server shutdown." );
					return;
				}

				// The delay is read again on every pass, so a settings change takes effect on the
				// next batch. It is in seconds: a value of 5 gives a sleep of 5000 ms.
				int delay = getDelay();
				try
				{
					boolean sentItems = sendNextBatch();

					if ( sentItems )
					{
						try
						{
							Thread.sleep(delay * 1000);
						}
						catch ( InterruptedException ignored )
						{
							/* Ignore */
						}
					}
					else
					{
						try
						{
							// Nothing was attempted; wait briefly before checking again
							Thread.sleep( 500 );
						}
						catch ( InterruptedException ignored )
						{
							/* Ignore */
						}
					}
				}
				catch ( PushNotificationException e )
				{
					// A failure in one batch is only logged and the loop continues. Any other
					// exception ends the loop and clears isAlive, so the next getInstance submits
					// the runnable again.
					jamfLog.debug( e.getLocalizedTitle(), e );
				}
			}
		}
		catch ( Exception e )
		{
			jamfLog.error( "WARNING: An Exception has caused the APNSQueueManager run loop to exit" );
			jamfLog.error( "Exception (" + e.getClass() + "): ", e);
			jamfLog.debug( "Exception", e );
		}

		synchronized( PushQueueManager.class )
		{
			isAlive = false;
			isRunning = false;
		}
	}
	
	/**
	 * Sends the next push batch. Returns true if any push was sent or failed
	 * in this batch, false if nothing was attempted. Failed pushes are put
	 * back into the buffer so they can be retried.
	 */
	protected boolean sendNextBatch() throws PushNotificationException
	{
		int batchSize = getBatchSize();

		//Load up the queue with the new pushes
		while( getNextPushNotifcation() != null )
		{
			PushNotification<?,?> push = getNextPushNotifcation();
			jamfLog.debug( "Adding push (" + push.getClass().getSimpleName() + ") to queue: " + push );
			queue.offer( push );
			removePushNotification( push );
		}
		
		//Grab a batch of messages to send
		List<PushNotification<?,?>> notificationsToSend = new ArrayList<PushNotification<?,?>>();
		
		// At most batchSize items are taken per pass. A size of zero or less sends nothing, and
		// the connections are then closed.
		for( int i = 0; i < batchSize; ++i )
		{
			PushNotification<?,?> push = queue.poll();

			if( push == null )
			{
				break;
			}
			else
			{
				notificationsToSend.add( push );
			}
		}
		
		List<PushNotification<?,?>> sent = new LinkedList<PushNotification<?,?>>();
		HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>> sentByConnection = new HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>>();
		
		List<PushNotification<?,?>> failed = new LinkedList<PushNotification<?,?>>();
		HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>> failedByConnection = new HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>>();

		List<PushNotification<?,?>> rejected = new LinkedList<PushNotification<?,?>>();
		
		//Send the messages
		for( PushNotification<?,?> push : notificationsToSend )
		{
			PushNotificationConnection connection = null;
			try
			{
				if( push.isValid() )
				{
					// Dead connections are pruned before each lookup, so a push is never matched
					// to a closed connection.
					CollectionUtils.remove(connections, new Selector<PushNotificationConnection>(){
						@Override
						public boolean matches(PushNotificationConnection o)
						{
							return ! o.isAlive();
						}
					});

					for( PushNotificationConnection conn : connections )
					{
						if( push.isApplicableForConnection( conn ) )
						{
							connection = conn;
							break;
						}
					}
					
					// A new connection is opened only when no live one is applicable. If open
					// fails, the connection is never added to the list, but the catch block still
					// tries to close it.
					if( connection == null )
					{
						connection = push.createNewPushConnection();
						connection.open();
						connections.add( connection );
					}

					connection.sendNotification( push );

					jamfLog.debug( "Sending batch push (" + push.getClass().getSimpleName() + ") to queue: " + push );
					sent.add( push );
					MapUtils.mapIntoCollection( sentByConnection, connection, push );
				}
				else
				{
					rejected.add( push );
				}
			}
			catch( Exception e )
			{
				jamfLog.warn( "Error sending push notification " + push + " to connection " + connection + ". " + e.getLocalizedMessage() );
				failed.add( push );
				// The connection is null here when the failure came before any connection was
				// chosen, for example when createNewPushConnection threw.
				MapUtils.mapIntoCollection( failedByConnection, connection, push );
				connections.remove( connection );
				closeConnection( connection );
			}
		}
		
		// The loop walks over a copy because a flush failure removes the connection from the live
		// list during iteration.
		for( PushNotificationConnection conn : new LinkedList<PushNotificationConnection>( connections ) )
		{
			try
			{
				conn.flush();
			}
			catch( Exception e )
			{
				Collection<PushNotification<?, ?>> pushesSentByConnection = sentByConnection.get( conn );
				// A connection left open from an earlier batch may have sent nothing in this one
				if( pushesSentByConnection != null )
				{
					// Pushes written to a connection that then fails to flush are moved from sent
					// to failed, since their delivery cannot be confirmed.
					sent.removeAll( pushesSentByConnection );
					failed.addAll( pushesSentByConnection );
					MapUtils.mapIntoCollection( failedByConnection, conn, pushesSentByConnection );
				}
				connections.remove( conn );
				closeConnection( conn );

				jamfLog.warn(  "Unable to flush connection " + conn );
				jamfLog.debug( "Unable to flush connection", e );
			}
		}
		
		//Update the items in the queue
		if( ! rejected.isEmpty() )
		{
			jamfLog.warn( "The push queue rejected the following notifications: " + rejected );
		}
		
		// Failed pushes go back into the buffer and are retried on a later batch. Rejected pushes
		// are dropped.
		addAllPushNotifications( failed );
		
		for( PushNotificationConnection connection : failedByConnection.keySet() )
		{
			Collection<PushNotification<?, ?>> failedPushes = failedByConnection.get( connection );
			pushesFailed( failedPushes, connection );
		}

		pushesSent( sent );

		
		// Connections are closed only after a pass that had nothing to send, so they stay open
		// across a run of busy batches.
		if( notificationsToSend.isEmpty() )
		{
			for( PushNotificationConnection conn : connections )
			{
				closeConnection( conn );
			}

			connections.clear();
		}
		
		if( ! queue.isEmpty() )
		{
			jamfLog.debug( queue.size() + " devices left in the APNS Queue" );
		}
		
		// A true result makes the loop wait the configured delay. A false result means a 500 ms
		// poll.
		return ! sent.isEmpty() || ! failed.isEmpty();
	}

	/**
	 * Make sure that a subclass calls this super method if it overrides it
	 */
	void pushesFailed(Collection<PushNotification<?, ?>> failedPushes, PushNotificationConnection connection)
	{
		PushNotificationUtility.pushesFailed(failedPushes, connection);
	}

	/**
	 * Make sure that a subclass calls this super method if it overrides it
	 */
	void pushesSent(Collection<PushNotification<?, ?>> sent)
	{
		PushNotificationUtility.pushesSent(sent);
	}

	/**
	 * Gets the length of the delay between APNS push notification batches.
	 * @return the length of the delay between APNS push notification batches.
	 */
	int getDelay()
	{
		return PushNotificationSettingsHelper.getPushNotificationSettings().getDelayBetweenPushBatches();
	}
	
	/**
	 * Gets the batch size of a group of APNS messages that should be sent.
	 * @return the max number of devices to include in an apns batch.
	 */
	int getBatchSize()
	{
		return PushNotificationSettingsHelper.getPushNotificationSettings().getMaxPushBatchSize();
	}

	/**
	 * Kills this thread.
	 */
	public void kill()
	{
		isAlive = false;
	}
	
	/**
	 * Adds a collection of PushNotifications to the buffer queue.
	 * @param pushNotifications the <code>PushNotification</code>s to add to 
	 * the buffer queue.
	 */
	public void addAllPushNotifications(Collection<? extends PushNotification<?,?>> pushNotifications)
	{
		threadSafeBuffer.addAll( pushNotifications );
	}
	
	/**
	 * Returns the next <code>PushNotification</code> that is to be sent. If 
	 * there are no more devices to be sent then <code>null</code> will be 
	 * returned.
	 * @return the next <code>PushNotification</code> that is to be sent;
	 * <code>null</code> if no more need to be sent.
	 */
	private PushNotification<?,?> getNextPushNotifcation()
	{
		try
		{
			// Vector.firstElement throws on an empty buffer, and that exception is turned into the
			// null that ends the drain loop.
			return threadSafeBuffer.firstElement();
		}
		catch( NoSuchElementException e )
		{
			return null;
		}
	}
	
	/**
	 * Removes a <code>PushNotification</code> from the buffer.
	 * @param pushNotification the <code>PushNotification</code> to be
	 * removed from the buffer.
	 */
	private void removePushNotification( PushNotification<?,?> pushNotification )
	{
		threadSafeBuffer.remove( pushNotification );
	}
	
	private static void closeConnection(PushNotificationConnection conn)
	{
		try
		{
			if( conn.isAlive() )
			{
				conn.close();
			}
		}
		catch( Exception e )
		{
			jamfLog.error( "Unable to close push connection " + conn + ": " + e.getLocalizedMessage() );
			jamfLog.debug( "Unable to close push connection", e );
		}
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
