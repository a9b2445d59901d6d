/*
 * Stores and queries rows of the patch_queue table. Each row ties a software title and a device to
 * the patch the device has (have_patch_id) and the patch it should reach (max_patch_id). Every
 * method prepares a statement through DataSource, binds its parameters, copies the results into
 * plain ints, collections or PatchQueue objects, and closes the statement in a finally block. SQL
 * errors are logged and not rethrown: writes report them by returning false, and reads return
 * whatever they had gathered (an empty collection, zero, or null). Bulk inserts are split into
 * batches whose size comes from a knob setting.
 */
package com.pelreren.jss.patch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearchUtils;
import com.pelreren.jss.objects.site.SiteHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PatchQueueHelper {
	private static final Logger jamfLog = Logger.getLogger(PatchQueueHelper.class);
	/**
	 * Eagerly built single shared instance; the private constructor leaves getInstance as the only
	 * way to reach the instance methods, while two helpers here are static.
	 */
	private static final PatchQueueHelper instance = new PatchQueueHelper();
	/**
	 * Batch size used both as the knob's fallback and whenever the knob value is not above the
	 * floor of 1.
	 */
	private static final int PATCH_QUEUE_BATCH_THRESHOLD_DEFAULT = 1000;

	private PatchQueueHelper() {
	}

	public static PatchQueueHelper getInstance() {
		return instance;
	}

	/**
	 * Inserts a placeholder row to obtain a generated id, stores that id on the given object, then
	 * fills in the real columns with update. Returns false only when the insert step throws.
	 */
	public boolean create(PatchQueue patchQueue) {
		boolean success = true;
		PreparedStatement ps = null;
		try {
			// An INSERT with no columns leaves every column at its table default; the actual
			// values arrive through the update call below.
			String sql = "INSERT INTO patch_queue () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(sql);
			// The id has to be set before update runs, because update finds its row with WHERE
			// id=?.
			patchQueue.setId(DataSource.executeInsertAndReturnAutoID(ps));
			update(patchQueue);
		} catch (SQLException e) {
			jamfLog.error(e, e);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}

	/**
	 * Inserts the queues as one JDBC batch per partition. For example, 2500 queues with a
	 * threshold of 1000 become partitions of 1000, 1000 and 500, each sent separately. A failing
	 * partition sets the result to false, but the loop still sends the rest, so partitions that
	 * succeeded stay inserted. Generated ids are not written back to the objects. An empty list
	 * yields no partitions and returns true.
	 */
	public boolean createBatch(List<PatchQueue> patchQueues) {
		boolean success = true;
		PreparedStatement ps = null;

		int batchAmount = getPatchQueueBatchThreshold();
		// Lists.partition needs a positive size, which getPatchQueueBatchThreshold guarantees
		// since it returns either a value above 1 or the default; the last partition holds the
		// remainder.
		List<List<PatchQueue>> batchedPatchQueues = Lists.partition(patchQueues, batchAmount);
		for (List<PatchQueue> queueList : batchedPatchQueues) {
			try {
				// create the query
				String sql = "";
				sql += "INSERT INTO patch_queue (";
				sql += "software_title_id, device_id, have_patch_id, max_patch_id)";
				sql += "VALUES (?, ?, ?, ?)";

				// prepare the query
				ps = DataSource.prepareStatementForAutoID(sql.toString());
				// iterate through the list and add this patch queue to the batch to be sent to sql
				for (PatchQueue patchQueue : queueList) {
					// The parameter index restarts at 1 for every queue so each addBatch gets its
					// own four values; the need patch id is written to max_patch_id.
					int i = 1;
					ps.setInt(i++, patchQueue.getSoftwareTitleId());
					ps.setInt(i++, patchQueue.getDeviceId());
					ps.setInt(i++, patchQueue.getHavePatchId());
					ps.setInt(i++, patchQueue.getNeedPatchId());
					ps.addBatch();
				}
				// execute the batch; a failed batch marks the whole call as unsuccessful
				DataSource.executeBatch(ps);
			} catch (SQLException e) {
				jamfLog.error(e, e);
				success = false;
			} finally {
				// A new statement is prepared for each partition, so each one is closed here
				// before the next partition starts.
				DataSource.closeStatement(ps);
			}
		}
		return success;
	}

	/**
	 * Reads the batch size from the knob, passing the default as the fallback. The comparison is
	 * strict, so the floor itself is rejected: a knob value of 500 stays 500, while 1, 0 or -5 are
	 * each replaced by 1000 and a warning is logged.
	 */
	private static int getPatchQueueBatchThreshold() {
		int thresholdFloor = 1;

		int patchCalculationThreshold = Knobs.getIntegerValue(SettingsKeys.PATCH_QUERY_BATCH_THRESHOLD, PATCH_QUEUE_BATCH_THRESHOLD_DEFAULT);

		if (patchCalculationThreshold > thresholdFloor) {
			jamfLog.debug("PatchQueueHelper will now use batch sizes of: " + patchCalculationThreshold);
		}
		else {
			patchCalculationThreshold = PATCH_QUEUE_BATCH_THRESHOLD_DEFAULT;

			jamfLog.warn("PatchQueueHelper was passed an improper knob value, please increase the batch size above: "
					+ thresholdFloor);
		}
		return patchCalculationThreshold;
	}

	/**
	 * Static lookup of one device's rows, keyed by software title id. If the device had two rows
	 * for the same title, the later row read would replace the earlier one. On an SQL error it
	 * returns the entries read so far.
	 */
	public static Map<Integer, PatchQueue> getPatchQueuesBySoftwareTitleIds(int deviceId) {
		PreparedStatement ps = null;
		Map<Integer, PatchQueue> patchQueueBySoftwareTitleId = Maps.newHashMap();
		try {
			String sql = "SELECT * FROM patch_queue WHERE device_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, deviceId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				PatchQueue pq = new PatchQueue(rs);
				patchQueueBySoftwareTitleId.put(pq.getSoftwareTitleId(), pq);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return patchQueueBySoftwareTitleId;
	}

	/**
	 * Loads every row with no filter; an error yields the rows read before it, possibly none.
	 */
	public List<PatchQueue> getPatchQueues() {
		PreparedStatement ps = null;
		List<PatchQueue> patchQueues = Lists.newArrayList();
		try {
			String sql = "SELECT * FROM patch_queue";
			ps = DataSource.prepareStatementForExecute(sql);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				PatchQueue pq = new PatchQueue(rs);
				patchQueues.add(pq);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return patchQueues;
	}

	/**
	 * 
	 * <b>What it returns:</b> Map of device ID's to patch queues.
	 * <br /><br />
	 * <b>parameters:</b> ID of the patch software title that has the patch queue.
	 * 
	 * @param softwareTitleId - Id of the patch software title.
	 * @return Map<Integer, PatchQueue> - Map of device ID's to their specific patch queue.
	 */
	public Map<Integer, PatchQueue> getPatchQueueByDevices(int softwareTitleId) {
		PreparedStatement ps = null;
		Map<Integer, PatchQueue> patchQueueBySoftwareTitle = Maps.newHashMap();
		try {
			String sql = "SELECT * FROM patch_queue WHERE software_title_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				PatchQueue pq = new PatchQueue(rs);
				// Keyed by device id, so several rows for one device under this title would
				// collapse to the last one read.
				patchQueueBySoftwareTitle.put(pq.getDeviceId(), pq);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return patchQueueBySoftwareTitle;
	}

	/**
	 * Returns null both when no row has the id and when the query fails, so callers must check for
	 * null.
	 */
	public PatchQueue read(int id) {
		PreparedStatement ps = null;
		PatchQueue pq = null;
		try {
			String sql = "SELECT * FROM patch_queue WHERE id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, id);
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				pq = new PatchQueue(rs);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return pq;
	}

	/**
	 * Reads only the id column, in whatever order the database returns it.
	 */
	public List<Integer> readIds() {
		List<Integer> ids = new ArrayList<Integer>();
		PreparedStatement ps = null;
		try {
			String sql = "SELECT id FROM patch_queue";
			ps = DataSource.prepareStatementForExecute(sql);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				ids.add(rs.getInt("id"));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return ids;
	}

	/**
	 * Filters on have_patch_id alone, so the count spans all software titles; 0 means either no
	 * matching rows or a failed query.
	 */
	public int readCountOnPatchVersion(int patchId) {
		PreparedStatement ps = null;
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM patch_queue WHERE have_patch_id=? ";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return count;
	}

	/**
	 * Counts the title's rows whose current patch differs from patchId.
	 */
	public int readCountNotOnPatchVersion(int patchId, int softwareTitleId) {
		PreparedStatement ps = null;
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM patch_queue WHERE have_patch_id!=? AND software_title_id=? ";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ps.setInt(2, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return count;
	}

	/**
	 * Counts all rows for the title, whatever their patch ids.
	 */
	public int readCountWithSoftwareTitle(int softwareTitleId) {
		PreparedStatement ps = null;
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM patch_queue WHERE software_title_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return count;
	}

	/**
	 * Counts rows whose target is patchId but whose current patch is something else, i.e. devices
	 * still waiting for that patch. There is no title filter; only the patch id is matched.
	 */
	public int readCountNeedVersion(int patchId) {
		PreparedStatement ps = null;
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM patch_queue WHERE max_patch_id=? AND have_patch_id !=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ps.setInt(2, patchId);
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return count;
	}

	/**
	 * Counts the title's rows whose target patch is not patchId.
	 */
	public int readCountDontNeedVersion(int patchId, int softwareTitleId) {
		PreparedStatement ps = null;
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM patch_queue WHERE max_patch_id !=? AND software_title_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ps.setInt(2, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return count;
	}

	/**
	 * Returns one device id per row of the title, so the list is as long as
	 * readCountWithSoftwareTitle's count.
	 */
	public List<Integer> readComputerIdsEligableForSoftware(int softwareTitleId) {
		PreparedStatement ps = null;
		List<Integer> computerIds = new ArrayList<Integer>();
		try {
			String sql = "SELECT device_id FROM patch_queue WHERE software_title_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				computerIds.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return computerIds;
	}

	/**
	 * Device ids of the title's rows whose current patch is exactly patchId.
	 */
	public List<Integer> readComputerIdsOnPatchVersion(int softwareTitleId, int patchId) {
		PreparedStatement ps = null;
		List<Integer> computerIds = new ArrayList<Integer>();
		try {
			String sql = "SELECT device_id FROM patch_queue WHERE software_title_id=? AND have_patch_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, softwareTitleId);
			ps.setInt(2, patchId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				computerIds.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return computerIds;
	}

	/**
	 * Collects device ids into a set, so repeated device ids appear once.
	 */
	public Set<Integer> readComputerIdsNotOnPatchVersion(int patchId, int softwareTitleId, boolean isDowngrade) {
		PreparedStatement ps = null;
		Set<Integer> computerIds = new HashSet<Integer>();
		try {
			// Only this fixed operator is formatted into the SQL; both values are still bound as
			// parameters. Example with patchId 5 and rows having patches 3, 5 and 7: isDowngrade
			// false keeps only the device on 7, because the ids are compared numerically with >;
			// true keeps the devices on 3 and 7.
			String operator = isDowngrade ? " != " : " > ";

			String sql = String.format(
					"SELECT device_id FROM patch_queue WHERE have_patch_id %s ? AND software_title_id=? ", operator);
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ps.setInt(2, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				computerIds.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return computerIds;
	}

	/**
	 * Same filter as readCountNeedVersion, but it returns the device ids instead of their count.
	 */
	public List<Integer> readComputerIdsNeedPatchVersion(int patchId) {
		PreparedStatement ps = null;
		List<Integer> computerIds = new ArrayList<Integer>();
		try {
			String sql = "SELECT device_id FROM patch_queue WHERE max_patch_id=? AND have_patch_id !=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ps.setInt(2, patchId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				computerIds.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return computerIds;
	}

	/**
	 * Same filter as readCountDontNeedVersion, returning the matching device ids.
	 */
	public List<Integer> readComputerIdsDontNeedPatchVersion(int patchId, int softwareTitleId) {
		PreparedStatement ps = null;
		List<Integer> computerIds = new ArrayList<Integer>();
		try {
			String sql = "SELECT device_id FROM patch_queue WHERE max_patch_id !=? AND software_title_id =?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchId);
			ps.setInt(2, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				computerIds.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return computerIds;
	}

	/**
	 * Maps each patch id of the title to the number of queue rows currently on it. The LEFT JOIN
	 * with count(have_patch_id) gives patches with no rows a count of 0, since COUNT of a column
	 * skips the NULLs the join produces.
	 */
	public Map<Integer, Integer> readVersionToCountOfVersionsOnSoftwareTitle(int softwareTitleId, int siteId) {
		PreparedStatement ps = null;
		Map<Integer, Integer> versionToVersionCount = new HashMap<Integer, Integer>();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT p.id, count(have_patch_id) ");
			sql.append("FROM patches p LEFT JOIN patch_queue pq ON p.id=pq.have_patch_id ");
			// When the site filter applies, the plain JOIN to computers_denormalized drops the
			// null-extended rows of patches nobody is on, so those patches are absent from the map
			// instead of mapped to 0. The fragment from AdvancedSearchUtils sits between the joins
			// and the WHERE clause.
			if (SiteHelper.isSiteAware() && siteId > 0) {
				sql.append("JOIN computers_denormalized AS cd ON pq.device_id = cd.computer_id ");
				sql.append(AdvancedSearchUtils.getSiteAwarePhrase("cd.computer_id", ObjectConstants.TYPE_COMPUTER, siteId));
			}
			sql.append("WHERE p.software_titles_id=? ");
			sql.append("GROUP BY (p.id);");

			ps = DataSource.prepareStatementForExecute(sql.toString());
			ps.setInt(1, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				versionToVersionCount.put(rs.getInt(1), rs.getInt(2));
			}

		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return versionToVersionCount;
	}

	/**
	 * Maps each device under the title to the patch it currently has; a device with two rows keeps
	 * the last value read.
	 */
	public Map<Integer, Integer> readComputerIdsToVersionOnSoftwareTitle(int softwareTitleId) {
		PreparedStatement ps = null;
		Map<Integer, Integer> deviceToVersion = new HashMap<Integer, Integer>();
		try {
			String sql = "";
			sql += "SELECT device_id, have_patch_id ";
			sql += "FROM patch_queue ";
			sql += "WHERE software_title_id=?;";

			ps = DataSource.prepareStatementForExecute(sql.toString());
			ps.setInt(1, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				deviceToVersion.put(rs.getInt(1), rs.getInt(2));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return deviceToVersion;
	}

	/**
	 * Like readComputerIdsToVersionOnSoftwareTitle but maps each device to its target patch, read
	 * by column name.
	 */
	public Map<Integer, Integer> readComputerIdsToNeededVersionOnSoftwareTitle(int softwareTitleId) {
		PreparedStatement ps = null;
		Map<Integer, Integer> deviceToVersion = new HashMap<Integer, Integer>();
		try {
			String sql = "";
			sql += "SELECT device_id, max_patch_id ";
			sql += "FROM patch_queue ";
			sql += "WHERE software_title_id=? ";

			ps = DataSource.prepareStatementForExecute(sql.toString());
			ps.setInt(1, softwareTitleId);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				deviceToVersion.put(rs.getInt("device_id"), rs.getInt("max_patch_id"));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return deviceToVersion;
	}

	/**
	 * 
	 * <b>What it returns:</b> List of patch queues that haven't been updated to be on the latest version.
	 * <br /><br />
	 * <b>parameters:</b> ID for the device to get patch data for.
	 * 
	 * @param deviceId - Id of the device.
	 * @return List<PatchQueue>
	 */
	public List<PatchQueue> getPatchesAvailableForDevice(int deviceId) {
		// Collects every title for this device where the current patch differs from the target
		// patch, across all software titles.
		List<PatchQueue> patchList = new ArrayList<PatchQueue>();
		PreparedStatement ps = null;
		try {
			// create the query
			String sql = "";
			sql += "SELECT * FROM patch_queue ";
			sql += "WHERE have_patch_id != max_patch_id ";
			sql += "AND device_id = ? ";

			// prepare the query
			ps = DataSource.prepareStatementForExecute(sql.toString());
			ps.setInt(1, deviceId);
			ResultSet rs = DataSource.executeQuery(ps);
			// fill out and add all the patch queues in the result set to the list
			while (rs.next()) {
				patchList.add(new PatchQueue(rs));
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}

		return patchList;
	}

	/**
	 * Overwrites all four columns of the row whose id matches the object's id. The bind order must
	 * follow the SET list, with the id last for the WHERE clause.
	 */
	public boolean update(PatchQueue patchQueue) {
		boolean success = true;
		PreparedStatement ps = null;
		try {
			String sql = "";
			sql += "UPDATE patch_queue ";
			sql += "SET software_title_id=?, device_id=?, have_patch_id=?, max_patch_id=? ";
			sql += "WHERE id=?";

			int i = 1;
			ps = DataSource.prepareStatementForExecute(sql.toString());
			ps.setInt(i++, patchQueue.getSoftwareTitleId());
			ps.setInt(i++, patchQueue.getDeviceId());
			ps.setInt(i++, patchQueue.getHavePatchId());
			ps.setInt(i++, patchQueue.getNeedPatchId());

			ps.setInt(i++, patchQueue.getId());
			DataSource.execute(ps);
		} catch (SQLException e) {
			jamfLog.error(e, e);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}

	/**
	 * Deletes the single row matching the object's id; only the id is read from the object.
	 */
	public boolean delete(PatchQueue patchQueue) {
		boolean success = true;
		PreparedStatement ps = null;
		try {
			String sql = "DELETE FROM patch_queue WHERE id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, patchQueue.getId());
			DataSource.execute(ps);
		} catch (SQLException e) {
			jamfLog.error("Unable to delete patch queue data", e);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}

	/**
	 * <b>What it returns:</b> Boolean to know if delete was successful or not.
	 * <br /><br />
	 * <b>parameters:</b> ID of the patch software title to delete the entire patch queue of..
	 * 
	 * @param softwareTitleId - Id of the patch software title.
	 * @return boolean
	 */
	public boolean deleteAll(int softwareTitleId) {
		boolean success = true;
		PreparedStatement ps = null;
		try {
			String sql = "DELETE FROM patch_queue WHERE software_title_id=? ";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, softwareTitleId);
			DataSource.execute(ps);
		} catch (SQLException ex) {
			success = false;
			jamfLog.error(ex, ex);
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}

	/**
	 * Removes every row for the device, across all software titles.
	 */
	public boolean deleteDevice(int deviceId) {
		boolean success = true;
		PreparedStatement ps = null;
		try {
			String sql = "DELETE FROM patch_queue WHERE device_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, deviceId);
			DataSource.execute(ps);
		} catch (SQLException ex) {
			success = false;
			jamfLog.error(ex, ex);
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}


	/**
	 * 
	 * <b>What it returns:</b> list of patch reports
	 * <br /><br />
	 * <b>parameters:</b> deviceid - ID of the device to report on.
	 *  
	 * @param deviceid - ID of the device to report on.
	 * @return List<PatchReportComputerInv>
	 */
	public List<PatchReportComputerInv> getComputerManagementPatchReporting(int deviceid) {
		List<PatchReportComputerInv> patchReports = Lists.newArrayList();
		PreparedStatement ps = null;
		try {
			// The two LEFT JOINs on patches let a row through even when its have or max patch id
			// has no patches row, giving a null version string; the inner JOIN on
			// patch_software_titles drops rows whose title row is missing.
			String sql = "SELECT pq.device_id, "
					+ "       pq.have_patch_id, "
					+ "       pq.max_patch_id, "
					+ "       pp.version AS 'have_version', "
					+ "       pp2.version AS 'max_version', "
					+ "       pst.name, "
					+ "       pq.software_title_id"
					+ " FROM   patch_queue pq"
					+ "        LEFT JOIN patches pp"
					+ "               ON pq.have_patch_id = pp.id "
					+ "\t\t  LEFT JOIN patches pp2   "
					+ "\t\t\t ON pq.max_patch_id = pp2.id    "
					+ "\t  JOIN patch_software_titles pst   "
					+ "\t\t\t ON pq.software_title_id = pst.id"
					+ " WHERE  pq.device_id = ?;";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, deviceid);
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				// The have_version and max_version aliases tell apart the two joins on patches,
				// which would otherwise both expose a column named version.
				patchReports.add(new PatchReportComputerInv(rs.getInt("device_id"), rs.getInt("have_patch_id"),
						rs.getInt("max_patch_id"), rs.getString("have_version"), rs.getString("max_version"),
						rs.getString("name"), rs.getInt("software_title_id")));
			}
		} catch (SQLException ex) {
			jamfLog.error("Error retrieving computer management information for patch reporting", ex);
		} finally {
			DataSource.closeStatement(ps);
		}
		return patchReports;
	}

}
