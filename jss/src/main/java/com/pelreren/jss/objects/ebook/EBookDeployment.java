/*
 * Maintains per-device eBook deployment rows in the ibook_deployment_queue table, keyed by device
 * id and ebook id, and carries one row's state and delay in small EBookDeployment value objects.
 * addDeviceToEBookDeploymentQueue creates a row as PENDING. updateStatusForEBookDeploymentQueue or
 * markPendingEBookInstallAsFailed later rewrite it, getStatusForEBookDeploymentQueue and the
 * device-list queries read it back, and the delete methods remove it. The
 * deleteEBookInstallCommand overloads also remove the matching InstallMedia rows from
 * mobile_device_management_commands, but only after the queue delete has gone through. The
 * database methods catch and log their exceptions and report failure through a false, default or
 * partial result instead of throwing.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.InstalledEBook;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EBookDeployment {
	private static final Logger jamfLog = Logger.getLogger(EBookDeployment.class);
	/**
	 * Defaults to UNKNOWN and keeps that value when getStatusForEBookDeploymentQueue finds no row
	 * or the query fails.
	 */
	InstalledEBook.ManagementState state = InstalledEBook.ManagementState.UNKNOWN;
	/**
	 * -1 means no row was read; otherwise it holds current_delay as stored, which
	 * updateStatusForEBookDeploymentQueue writes in seconds.
	 */
	int delay = -1;

	public InstalledEBook.ManagementState getState() {
		return state;
	}

	public void setState(InstalledEBook.ManagementState pState) {
		state = pState;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int pDelay) {
		delay = pDelay;
	}

	/**
	 * Inserts a PENDING row, with deploy and update times set to the same now value, unless a row
	 * for this device and ebook already exists. It returns false both when the row already existed
	 * and when the insert failed. If the existence check throws, inQueue stays false and the
	 * insert is still attempted.
	 */
	public static boolean addDeviceToEBookDeploymentQueue(int deviceId, int ebookId) {
		//see if it's already here
		String sql = "SELECT device_id FROM ibook_deployment_queue WHERE ibook_id=? AND device_id=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean inQueue = false;
		boolean inserted = false;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, ebookId);
			ps.setInt(2, deviceId);
			rs = DataSource.executeQuery(ps);
			inQueue = rs.next();
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		if (inQueue)
			return inserted;

		sql = "INSERT INTO ibook_deployment_queue (device_id, ibook_id, date_deployed_epoch, last_update_epoch, current_state) VALUES (?, ?, ?, ?, ?)";
		long now = DateUtils.now();
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, deviceId);
			ps.setInt(2, ebookId);
			ps.setLong(3, now);
			ps.setLong(4, now);
			ps.setInt(5, InstalledEBook.ManagementState.PENDING.getId());
			DataSource.execute(ps);
			inserted = true;
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return inserted;
	}

	/**
	 * Rewrites state and last_update_epoch for one device/ebook row and returns true when at least
	 * one row changed. current_delay is written only when delaySeconds is positive, so 0 or a
	 * negative value leaves the stored delay as it was.
	 */
	public static boolean updateStatusForEBookDeploymentQueue(int deviceId, int ebookId, InstalledEBook.ManagementState status, int delaySeconds) {
		String sql = "UPDATE ibook_deployment_queue SET current_state=?, last_update_epoch=? ";
		if (delaySeconds > 0)
			sql += ", current_delay = ? ";
		sql += "WHERE device_id=? AND ibook_id=?";
		long now = DateUtils.now();

		boolean updated = false;
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			// Placeholder positions shift with the optional delay. With delaySeconds 30 they are
			// state 1, time 2, delay 3, device 4, ebook 5. With 0, device and ebook land on 3 and
			// 4, matching the SQL built above.
			int i = 1;
			ps.setInt(i++, status.getId());
			ps.setLong(i++, now);
			if (delaySeconds > 0) {
				ps.setInt(i++, delaySeconds);
			}
			ps.setInt(i++, deviceId);
			ps.setInt(i++, ebookId);
			updated = (DataSource.execute(ps) != 0);
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeStatement(ps);
		}
		return updated;
	}

	/**
	 * Always returns a non-null object. When no row matches or the query fails it keeps state
	 * UNKNOWN and delay -1, so callers can tell a missing row from a stored one.
	 */
	public static EBookDeployment getStatusForEBookDeploymentQueue(int deviceId, int ebookId) {
		String sql = "SELECT current_state, current_delay FROM ibook_deployment_queue WHERE ibook_id=? AND device_id=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		EBookDeployment book = new EBookDeployment();
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, ebookId);
			ps.setInt(2, deviceId);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				book.setState(InstalledEBook.ManagementState.getStateById(rs.getInt("current_state")));
				book.setDelay(rs.getInt("current_delay"));
			}
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return book;
	}

	/**
	 * Removes the row for this pair without reporting whether anything was deleted. Unlike
	 * deleteEBookInstallCommand, it leaves mobile_device_management_commands alone.
	 */
	public static void deleteStatusForEBookDeploymentQueue(int deviceId, int ebookId) {
		String sql = "DELETE FROM ibook_deployment_queue WHERE device_id=? AND ibook_id=?";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, deviceId);
			ps.setInt(2, ebookId);
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Moves the row to FAILED only if it is currently PENDING, so rows in any other state are
	 * untouched. The result only means no exception occurred: it is true even when no row matched.
	 */
	public static boolean markPendingEBookInstallAsFailed(int mobileDeviceId, int ebookId) {
		boolean success = false;
		String sql = "UPDATE ibook_deployment_queue SET current_state=?, last_update_epoch=? WHERE device_id=? AND " +
				"ibook_id=? AND current_state=?";
		long now = DateUtils.now();
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, InstalledEBook.ManagementState.FAILED.getId());
			ps.setLong(2, now);
			ps.setInt(3, mobileDeviceId);
			ps.setInt(4, ebookId);
			ps.setInt(5, InstalledEBook.ManagementState.PENDING.getId());
			DataSource.execute(ps);
			success = true;
		} catch (Exception t) {
			jamfLog.error("Error updating ibook_deployment_queue status", t);
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}

	/**
	 * Only InstallMedia commands are considered, and their profile id is used as the ebook id; any
	 * other command yields an empty list.
	 */
	public static List<Integer> getDevicesWithEBookInstalling(MobileDeviceManagementCommand mdmc) {
		List<Integer> deviceIds = new ArrayList<Integer>();
		if (mdmc.getCommand() == MDMCommand.InstallMedia) {
			deviceIds = getDevicesWithEBookPending(mdmc.getProfileID());
		}
		return deviceIds;
	}

	public static List<Integer> getDevicesWithEBookPending(int ebookId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Integer> deviceIds = new ArrayList<Integer>();

		List<Integer> pendingStates = new ArrayList<Integer>();
		for (InstalledEBook.ManagementState state : InstalledEBook.ManagementState.PENDING_STATES) {
			pendingStates.add(state.getId());
		}
		// The state ids from PENDING_STATES are written into the SQL as an IN list by
		// SQLUtils.generateInClause, so the query text follows that set; only the ebook id is
		// bound.
		String inClause = SQLUtils.generateInClause(pendingStates);
		final String SQL_STRING = "SELECT device_id FROM ibook_deployment_queue WHERE ibook_id = ? AND current_state IN " + inClause;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, ebookId);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				deviceIds.add(rs.getInt("device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("Error looking up devices with ebook pending", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return deviceIds;
	}

	public static List<Integer> getDevicesWithEBookFailed(int ebookId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Integer> deviceIds = new ArrayList<Integer>();

		List<Integer> failedStates = new ArrayList<Integer>();
		for (InstalledEBook.ManagementState state : InstalledEBook.ManagementState.FAILED_STATES) {
			failedStates.add(state.getId());
		}
		// Same lookup as getDevicesWithEBookPending but over FAILED_STATES; on an error the ids
		// read before it are still returned.
		String inClause = SQLUtils.generateInClause(failedStates);
		final String SQL_STRING = "SELECT device_id FROM ibook_deployment_queue WHERE ibook_id = ? AND current_state IN " + inClause;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, ebookId);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				deviceIds.add(rs.getInt("device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("Error looking up devices with ebook failed", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return deviceIds;
	}

	/**
	 * Removes an ebook installation from ibook_deployment_queue and, if a row was removed,
	 * its InstallMedia command from mobile_device_management_commands.
	 *
	 * @param mobileDeviceID
	 * @param ebookID
	 * @return true if both deletions succeeded, false if nothing was queued or on error
	 */
	public static boolean deleteEBookInstallCommand(int mobileDeviceID, int ebookID) {
		boolean success = false;
		PreparedStatement ps = null;

		//This needs to go first, because if the first part fails, we don't want to delete the command queue erroneously
		String sql = "DELETE FROM ibook_deployment_queue WHERE device_id=? AND ibook_id=?";
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, mobileDeviceID);
			ps.setInt(2, ebookID);
			int rowsUpdated = DataSource.execute(ps);
			success = rowsUpdated > 0; //If we didn't delete anything, success may be false in caller
		} catch (Exception t) {
			jamfLog.error("Error ibook_deployment_queue", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		if (success) {
			sql = "DELETE FROM mobile_device_management_commands WHERE device_id=? AND command=? AND profile_id=?";
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				ps.setInt(1, mobileDeviceID);
				// The command column holds InstallMedia's command name and profile_id holds the
				// ebook id, the same pairing getDevicesWithEBookInstalling reads back from a
				// command.
				ps.setString(2, MDMCommand.InstallMedia.getCommandName());
				ps.setInt(3, ebookID);
				DataSource.execute(ps);
			} catch (Exception t) {
				jamfLog.error("Error deleting mobile_device_management_commands", t);
				success = false;
			} finally {
				DataSource.closeStatement(ps);
			}
		}
		return success;
	}

	/**
	 * Removes ebook installations from ibook_deployment_queue and their InstallMedia commands
	 * from mobile_device_management_commands.
	 * <p/>
	 * This version allows batch updating of delete commands
	 *
	 * @param mobileDeviceIDs
	 * @param ebookID
	 * @return true if success or if not present, false on error
	 */
	public static boolean deleteEBookInstallCommand(List<Integer> mobileDeviceIDs, int ebookID) {
		// An empty list returns true at once without touching either table.
		if (mobileDeviceIDs.isEmpty()) return true;

		boolean success = false;
		PreparedStatement ps = null;

		//This needs to go first, because if the first part fails, we don't want to delete the command queue erroneously
		String sql = "DELETE FROM ibook_deployment_queue WHERE device_id=? AND ibook_id=?";
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			for (int mobileDeviceID : mobileDeviceIDs) {
				ps.setInt(1, mobileDeviceID);
				ps.setInt(2, ebookID);
				ps.addBatch();
			}
			// Unlike the single-device overload, success here does not depend on rows deleted.
			// Once the batch runs without an exception, the command rows of every listed device
			// are deleted too, including devices that had no queue row.
			DataSource.executeBatch(ps);
			success = true;
		} catch (Exception t) {
			jamfLog.error("Error ibook_deployment_queue", t);
		} finally {
			DataSource.closeStatement(ps);
		}
		if (success) {
			sql = "DELETE FROM mobile_device_management_commands WHERE device_id=? AND command=? AND profile_id=?";
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				for (int mobileDeviceID : mobileDeviceIDs) {
					ps.setInt(1, mobileDeviceID);
					ps.setString(2, MDMCommand.InstallMedia.getCommandName());
					ps.setInt(3, ebookID);
					ps.addBatch();
				}
				DataSource.executeBatch(ps);
			} catch (Exception t) {
				jamfLog.error("Error deleting mobile_device_management_commands", t);
				success = false;
			} finally {
				DataSource.closeStatement(ps);
			}
		}
		return success;
	}

}
