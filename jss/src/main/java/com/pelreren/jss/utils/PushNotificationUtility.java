/*
 * Sends push notifications and records the outcome on rows of mobile_device_management_commands.
 * The public send methods funnel into sendPushNotifications, which drops invalid pushes and
 * applies the limit. It then either hands the pushes to PushQueueManager or sends each one over a
 * directly opened connection. The direct path reuses an open connection for every push applicable
 * to it and closes them all at the end. It then calls pushesSent and pushesFailed, so command rows
 * get a sent time or an error. Sends return the pushes that failed, and
 * clearNetworkConnectionErrors resets the error columns.
 */
package com.pelreren.jss.utils;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDevicePushSent;
import com.pelreren.eventnotifications.events.PushSent;
import com.pelreren.eventnotifications.shellobjects.GenericEventShell;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.objects.PushNotificationCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.connection.PushQueueManager;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class PushNotificationUtility
{
	private static final Logger jamfLog = Logger.getLogger(PushNotificationUtility.class);

	public static boolean sendPushNotification(PushNotification<?,?> push, boolean usePool)
	{
		// -1 is passed as the limit and handed on unchanged to CollectionUtils.limitSize.
		return sendPushNotification(push, usePool, -1);
	}

	public static boolean sendPushNotification(PushNotification<?,?> push, boolean usePool, int limit)
	{
		final List<PushNotification<?, ?>> pushes = new LinkedList<PushNotification<?, ?>>();
		pushes.add(push);
		Collection<PushNotification<?, ?>> failed = sendPushNotifications(pushes, usePool, limit);
		// Success means the failed collection is empty; a push matched as invalid is not part of
		// that collection.
		return failed.isEmpty();
	}

	public static Collection<PushNotification<?, ?>> sendPushNotifications(Collection<PushNotification<?, ?>> notifications, boolean usePool)
	{
		return sendPushNotifications(notifications, usePool, -1);
	}

	public static Collection<PushNotification<?, ?>> sendPushNotifications(Collection<PushNotification<?, ?>> notifications, boolean usePool, int limit)
	{
		List<PushNotification<?, ?>> pushes = new LinkedList<PushNotification<?, ?>>();
		// Removal and size limiting below work on this copy rather than on the notifications
		// argument.
		pushes.addAll(notifications);

		// The selector matches pushes whose isValid is false; these are only logged and are not
		// returned as failures.
		Collection<PushNotification<?, ?>> invalidTokens = CollectionUtils.remove(pushes, new Selector<PushNotification<?, ?>>()
		{
			@Override
			public boolean matches(PushNotification<?, ?> notification)
			{
				return !notification.isValid();
			}
		});

		if(invalidTokens.size() > 0)
		{
			jamfLog.warn(invalidTokens.size() + " invalid tokens were submitted to be pushed.");
			jamfLog.debug("Invalid Tokens: " + invalidTokens);
		}
		
		CollectionUtils.limitSize(pushes, limit);

		if(usePool)
		{
			// The pool path is all or nothing: if the queue manager throws
			// SlaveCannotSendPushNotificationException, every remaining push is returned as
			// failed. On success this path does not update command rows itself.
			if(sendPooledPushNotifications(pushes))
				return new LinkedList<PushNotification<?, ?>>();
			else
			{
				return pushes;
			}
		}
		else
			return sendOneTimePushNotification(pushes);
	}

	private static boolean sendPooledPushNotifications(Collection<? extends PushNotification<?,?>> notifications)
	{
		try
		{
			PushQueueManager.getInstance().addAllPushNotifications(notifications);
			return true;
		}
		catch(SlaveCannotSendPushNotificationException e)
		{
			return false;
		}
	}

	private static Collection<PushNotification<?, ?>> sendOneTimePushNotification(Collection<? extends PushNotification<?,?>> notifications)
	{
		// failed and sentByConnection are keyed by connection, so the close step and pushesFailed
		// can work per connection; sent is the flat list given to pushesSent.
		HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>> failed = new HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>>();
		HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>> sentByConnection = new HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>>();
		Collection<PushNotification<?, ?>> sent = new LinkedList<PushNotification<?, ?>>();
		Collection<PushNotification<?, ?>> pushes = new LinkedList<PushNotification<?, ?>>(notifications);
		List<PushNotificationConnection> connections = new LinkedList<PushNotificationConnection>();

		try
		{
			for(PushNotification<?,?> push : pushes)
			{
				PushNotificationConnection connection = null;
				boolean worked = false;
				try
				{
					// Looks for an already open connection this push can use. A new connection is
					// created, opened and kept only when none fits, so pushes for the same target
					// share one connection.
					for(PushNotificationConnection conn : connections)
					{
						if(push.isApplicableForConnection(conn))
						{
							connection = conn;
							break;
						}
					}
					if(connection == null)
					{
						// If createNewPushConnection throws, connection stays null and the push is
						// filed under a null key, which pushesFailed later skips with a debug log.
						// If open throws, the new connection is not added to connections.
						connection = push.createNewPushConnection();
						connection.open();
						connections.add(connection);
					}

					jamfLog.debug("Sending one time push (" + push.getClass().getSimpleName() + ") to queue: " + push);
					connection.sendNotification(push);

					worked = true;
				}
				catch(IOException e)
				{
					jamfLog.error("Unable to send push notification " + push + ". " + e.getLocalizedMessage());
					jamfLog.debug(e, e);
				}
				catch(PushNotificationException e)
				{
					jamfLog.error("Unable to send push notification " + push + ". " + e.getLocalizedMessage());
					jamfLog.debug(e, e);
				}
				finally
				{
					// Runs whether or not sending threw, so each push that reaches this try ends
					// up in exactly one of sent or failed.
					if(worked)
					{
						sent.add(push);
						MapUtils.mapIntoCollection(sentByConnection, connection, push);
					}
					else
						MapUtils.mapIntoCollection(failed, connection, push);
				}
			}
		}
		catch(Exception e)
		{
			// Any other exception stops the loop; it is logged here, and the finally block below
			// still closes every kept connection.
			jamfLog.error("Error sending push notifications", e);
		}
		finally
		{
			for(PushNotificationConnection conn : connections)
			{
				try
				{
					// If close throws, every push already sent on that connection is moved from
					// sent to failed, so its command rows get an error instead of a sent time.
					conn.close();
				}
				catch(Exception e)
				{
					jamfLog.error("Error closing connection", e);

					Collection<PushNotification<?,?>> failedPushes = sentByConnection.get(conn);
					if(failedPushes != null)
					{
						sent.removeAll(failedPushes);
						MapUtils.mapIntoCollection(failed, conn, failedPushes);
					}
				}
			}
		}

		// Database updates run only after all connections are closed, because a close failure can
		// still change which pushes count as sent.
		pushesSent(sent);

		Collection<PushNotification<?, ?>> allFailed = new LinkedList<PushNotification<?, ?>>();
		// Failures are reported one connection at a time because pushesFailed takes its error
		// domain from that connection.
		for(PushNotificationConnection connection : failed.keySet())
		{
			Collection<PushNotification<?,?>> failedPushes = failed.get(connection);
			pushesFailed(failedPushes, connection);
			allFailed.addAll(failedPushes);
		}

		return allFailed;
	}


	public static boolean sendCheckInNotification(PushCapableEndpoint endpoint, boolean usePool)
	{
		return sendPushNotification(endpoint.getCheckInNotification(), usePool);
	}

	public static <T extends PushCapableEndpoint> Collection<PushNotification<?, ?>> sendCheckInNotifications(Collection<T> endpoints, boolean usePool)
	{
		return sendCheckInNotifications(endpoints, usePool, -1);
	}

	public static <T extends PushCapableEndpoint> Collection<PushNotification<?, ?>> sendCheckInNotifications(Collection<T> endpoints, boolean usePool, int cutoff)
	{
		// Each endpoint's check-in notification becomes one push, and the failed ones are returned
		// just as sendPushNotifications returns them.
		Collection<PushNotification<?,?>> pushes = CollectionUtils.transform(endpoints, new Transformer<T, PushNotification<?, ?>>()
		{
			@Override
			public PushNotification<?, ?> transform(T endpoint)
			{
				return endpoint.getCheckInNotification();
			}
		});

		return sendPushNotifications(pushes, usePool, cutoff);
	}

	public static void pushesSent(Collection<PushNotification<?, ?>> sent)
	{
		if(sent.isEmpty())
			return;

		HashMap<String, HashSet<Integer>> idColumns = new HashMap<String, HashSet<Integer>>();
		idColumns.put("device_id", new HashSet<Integer>());
		idColumns.put("computer_id", new HashSet<Integer>());
		idColumns.put("computer_user_pushtoken_id", new HashSet<Integer>());

		for(PushNotification<?,?> push : sent)
		{
			// Mobile-device endpoints also fire MobileDevicePushSent besides the PushSent fired
			// for every push; an event is built only when a monitor is registered for it.
			if(push.getEndPoint() instanceof MobileDeviceShell) 
			{
				MobileDeviceShell shell = (MobileDeviceShell)push.getEndPoint();
				if(JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDevicePushSent))
					JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDevicePushSent(shell.getEventObject()));
			}
			if(JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.PushSent))
				JAMFEventNotificationCenter.getInstance().eventOccurred(new PushSent(new GenericEventShell(EventType.EventTypeIdentifier.PushSent.name(), push.getEndPoint().getCommandQueueInformation().getId())));

			CommandQueueInformation info = push.getCommandQueueInformation();
			// Only ids for the three listed columns and greater than 0 are collected. The HashSet
			// drops duplicates, so two pushes for device 12 update its rows once.
			if(info != null && idColumns.keySet().contains(info.getIdColumn()) && info.getId() > 0)
				idColumns.get(info.getIdColumn()).add(info.getId());
		}

		int batchSize = PushNotificationSettingsHelper.getPushNotificationSettings().getSentBatchSize();
		// key is always one of the three literal column names put into the map above, which is
		// what gets joined into the SQL text.
		for(String key : idColumns.keySet())
		{
			if(!idColumns.get(key).isEmpty())
			{
				DataSource.BatchExecutor batchExecutor = new DataSource.BatchExecutor()
				{
					@Override
					public void prepare(PreparedStatement ps) throws SQLException
					{
						// One timestamp fills both push_sent_epoch and the validity cutoff. So
						// only commands whose status is still empty and that were valid at this
						// moment are stamped; a command valid after now + 60 is left untouched.
						long now = DateUtils.now();
						ps.setLong(1, now);
						ps.setString(2, "");
						ps.setLong(3, now);
					}
				};

				// The id set and %batch% marker go to DataSource.batchExecute with the configured
				// sent batch size, and prepare fills the three fixed parameters.
				DataSource.batchExecute("UPDATE mobile_device_management_commands SET push_sent_epoch=? WHERE " + key + " IN %batch% AND apns_result_status=? AND command_valid_after_epoch<=?", idColumns.get(key), batchExecutor, batchSize);
			}
		 }
	}

	public static void pushesFailed(Collection<PushNotification<?, ?>> failed, final PushNotificationConnection conn)
	{
		if(failed.isEmpty())
			return;

		// Without a connection there is no error domain to record, so these pushes leave their
		// command rows unchanged.
		if(conn == null)
		{
			jamfLog.debug("Unable to mark pushes as failed. Connection was null: " + failed);
			return;
		}

		HashMap<String, HashSet<Integer>> idColumns = new HashMap<String, HashSet<Integer>>();
		idColumns.put("device_id", new HashSet<Integer>());
		idColumns.put("computer_id", new HashSet<Integer>());
		idColumns.put("computer_user_pushtoken_id", new HashSet<Integer>());

		for(PushNotification<?,?> push : failed)
		{
			CommandQueueInformation info = push.getCommandQueueInformation();
			if(info != null && idColumns.keySet().contains(info.getIdColumn()) && info.getId() > 0)
				idColumns.get(info.getIdColumn()).add(info.getId());
		}

		int batchSize = PushNotificationSettingsHelper.getPushNotificationSettings().getFailedBatchSize();
		for(String key : idColumns.keySet())
		{
			if(!idColumns.get(key).isEmpty())
			{
				DataSource.BatchExecutor batchExecutor = new DataSource.BatchExecutor()
				{
					@Override
					public void prepare(PreparedStatement ps) throws SQLException
					{
						// Rows get error code 2, the connection's error domain, the same text for
						// both descriptions and the Error status. Parameters 6 to 8 limit the
						// update to rows with an empty status, date_completed_epoch 0 and a
						// valid-after time strictly before now.
						ps.setInt(1, 2);
						ps.setString(2, conn.getErrorDomain());
						ps.setString(3, "There was a problem communicating with a push server");
						ps.setString(4, "There was a problem communicating with a push server");
						ps.setString(5, MDMStatus.Error.getValue());
						ps.setString(6, "");
						ps.setInt(7, 0);
						ps.setLong(8, DateUtils.now());
					}
				};

				DataSource.batchExecute("UPDATE mobile_device_management_commands SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? WHERE " + key + " IN %batch% AND apns_result_status = ? AND date_completed_epoch = ? AND command_valid_after_epoch < ?", idColumns.get(key), batchExecutor, batchSize);
			}
		 }
	}

	public static void clearNetworkConnectionErrors(PushNotificationConnection conn)
	{
		PreparedStatement ps = null;
		try
		{
			// Resets every row carrying this connection's error domain, across all devices, to
			// error code -1 with empty error text and status.
			String sqlString = "UPDATE mobile_device_management_commands SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? WHERE error_domain = ?";
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setInt(1, -1);
			ps.setString(2, "");
			ps.setString(3, "");
			ps.setString(4, "");
			ps.setString(5, "");
			ps.setString(6, conn.getErrorDomain());
			DataSource.execute(ps);
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown; the finally block closes the statement either
			// way.
			jamfLog.error("Error in clearAPNSNetworkConnectionErrors: " + e.getLocalizedMessage(), e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	public static void clearNetworkConnectionErrors(PushNotificationCapable device)
	{
		CommandQueueInformation info = device.getCommandQueueInformation();
		// Needs a non-blank id column and a positive id, because the column name is joined into
		// the SQL and the id is bound against it.
		if(info != null && !StringUtils.isBlank(info.getIdColumn()) && info.getId() > 0)
		{
			PreparedStatement ps = null;
			try
			{
				String sqlString = "UPDATE mobile_device_management_commands SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? WHERE " + info.getIdColumn() + "=? AND apns_result_status = ? AND (error_domain=? OR error_domain=?)";
				ps = DataSource.prepareStatementForExecuteQuery(sqlString);
				ps.setInt(1, -1);
				ps.setString(2, "");
				ps.setString(3, "");
				ps.setString(4, "");
				ps.setString(5, "");
				ps.setInt(6, info.getId());
				// Only rows in Error status whose domain is one of the two push connection error
				// domains are reset; any other errors on the device stay.
				ps.setString(7, "Error");
				ps.setString(8, "com.pelreren.pushproxyconnectionerror");
				ps.setString(9, "com.pelreren.apnsnetworkconnectionerror");
				DataSource.execute(ps);
			}
			catch(Exception e)
			{
				jamfLog.error("Error clearning network errors for a device: " + e.getLocalizedMessage(), e);
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
	}
}
