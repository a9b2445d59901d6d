package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Instant;

/**
 * Singleton data access for patch_calculation_queue; every SQL failure is logged and turned into
 * null, an empty list or a no-op.
 */
public class PatchCalculationQueueHelper
{

	private static Logger jamfLog = Logger.getLogger(PatchCalculationQueueHelper.class);

	private static final PatchCalculationQueueHelper instance = new PatchCalculationQueueHelper();

	public static PatchCalculationQueueHelper getInstance()
	{
		return instance;
	}

	private PatchCalculationQueueHelper()
	{
	}

	/**
	 * Inserts a new PatchCalculationQueue into the database, unless two or more are already pending.
	 * @param object_type is the object type being inserted
	 * @param object_id is the id of the object being inserted
	 * @param fullCalculationRequired are we running a full calc
	 * @return returns a PatchCalculationQueue
	 */
	public PatchCalculationQueue addCalculationToQueue(int object_type, int object_id, boolean fullCalculationRequired)
	{
		// Capped at two pending rows per object: one may already be running and one waits to pick
		// up later changes.
		List<PatchCalculationQueue> existingCalcs = getQueuedForObjectAndId(object_type, object_id);
		if (existingCalcs.size() <= 1)
		{
			return insert(object_type, object_id, fullCalculationRequired);
		}
		else
		{
            jamfLog.debug("Maximum calculation already exist, checking to see if full recalculation was requested");

            // Get the latest queued calc
            PatchCalculationQueue lastCalc = existingCalcs.get(existingCalcs.size() - 1);

            // If a full recalculation is requested and the latest queued calc is not a full one, upgrade it
            if (fullCalculationRequired && !lastCalc.isFullCalculationRequired())
            {
                // Only ever upgrades to full; a partial request never downgrades a queued full
                // one.
                lastCalc.setFullCalculationRequired(fullCalculationRequired);
                update(lastCalc);
            }
            return lastCalc;
        }
    }

	/**
	 * Inserts a new patch_calculation_queue into the database.
	 * @param object_type the type of object being inserted, this should be a 1 or a 600
	 * @param object_id the id of the object being inserted
	 * @param fullCalculationRequired if we need a full data calculation
	 * @return returns a full PatchCalculationQueue object, or null on error
	 */
    public PatchCalculationQueue insert(int object_type, int object_id, boolean fullCalculationRequired)
    {
        PatchCalculationQueue calculationQueue = null;

        PreparedStatement ps = null;
        try
        {
            String sql = "INSERT INTO patch_calculation_queue (";
            sql += "object_type, object_id, full_recalculation_required, date_entered_epoch) ";
            sql += "VALUES (?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);

            ps.setInt(1, object_type);
            ps.setInt(2, object_id);
            ps.setInt(3, fullCalculationRequired ? 1 : 0);
            // The same instant goes into the row and the returned object, so later deletes and
            // updates keyed on it match exactly.
            Instant nowTime = Instant.now();
            ps.setLong(4, nowTime.getMillis());
            DataSource.execute(ps);

            calculationQueue = new PatchCalculationQueue(object_type, object_id, fullCalculationRequired, nowTime);
        }
        catch (SQLException e)
        {
            jamfLog.error("Error inserting patch calculation to queue table", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

		return calculationQueue;
	}

	/**
	 * Return a list of queued calculations for the objectType and id
	 * @param object_type type of object to return, 1 or 600
	 * @param object_id the ID of the object to return
	 * @return list of pending calcs, oldest first
	 */
	public List<PatchCalculationQueue> getQueuedForObjectAndId(int object_type, int object_id)
	{
		List<PatchCalculationQueue> calcQueues = Lists.newLinkedList();

		PreparedStatement ps = null;
		try
		{
			// Oldest first; callers rely on this order to find the newest entry at the end.
			String sql = "SELECT * FROM patch_calculation_queue ";
			sql += "WHERE object_type=? AND object_id=? ";
			sql += "ORDER BY date_entered_epoch";

			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, object_type);
			ps.setInt(2, object_id);

			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				PatchCalculationQueue calcQueue = new PatchCalculationQueue(rs);
				calcQueues.add(calcQueue);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error(
                    "Error getting queued patch calculations for a type of " + object_type +
                            " and id " + object_id, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return calcQueues;
	}

	/**
	 * Get the calculation queue list from the DB
	 * @return list of jobs in the patch calculation queue
	 */
	public List<PatchCalculationQueue> getQueuedCalculationsList()
	{
		List<PatchCalculationQueue> calcQueues = Lists.newLinkedList();

		PreparedStatement ps = null;
		try
		{
			// Oldest first, so the monitor dispatches requests in arrival order.
			String sql = "SELECT * FROM patch_calculation_queue ORDER BY date_entered_epoch";
			ps = DataSource.prepareStatementForExecute(sql);

			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				PatchCalculationQueue calcQueue = new PatchCalculationQueue(rs);
				calcQueues.add(calcQueue);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error("Error getting queued patch calculations", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return calcQueues;
	}

	/**
	 * Deletes a queued calculation
	 * @param queuedCalc the calculation to delete
	 */
	public void deleteQueuedCalculation(PatchCalculationQueue queuedCalc)
	{
		PreparedStatement ps = null;
		try
		{
			String sql = "DELETE FROM patch_calculation_queue ";
			// Entry time is part of the key because up to two rows may exist for one object.
			sql += " WHERE object_type=? AND object_id=? AND date_entered_epoch=?";

			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, queuedCalc.getObjectType());
			ps.setInt(2, queuedCalc.getObjectId());
			ps.setLong(3, queuedCalc.getDateEnteredEpoch().getMillis());
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Unable to delete queued calculation", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Updates the full recalculation flag of a queued calculation
	 * @param queuedCalc the calculation to update
	 */
	public void update(PatchCalculationQueue queuedCalc)
	{
		PreparedStatement ps = null;
		try
		{
			String sql = "UPDATE patch_calculation_queue SET full_recalculation_required=? ";
			sql += "WHERE object_type=? AND object_id=? AND date_entered_epoch=?";

			ps = DataSource.prepareStatementForExecute(sql);

			ps.setInt(1, queuedCalc.isFullCalculationRequired() ? 1 : 0);

			ps.setInt(2, queuedCalc.getObjectType());

			ps.setInt(3, queuedCalc.getObjectId());

			ps.setLong(4, queuedCalc.getDateEnteredEpoch().getMillis());
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Unabled to updated queued calculation", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
}
