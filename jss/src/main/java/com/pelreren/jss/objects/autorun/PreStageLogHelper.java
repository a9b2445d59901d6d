package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Persists PreStageLog rows in pre_stage_logs. A row is first inserted empty to obtain its auto ID
 * and then filled in by update.
 */
public class PreStageLogHelper extends CRUDHelper<PreStageLog>
{

	/** The Constant jamfLog. */
	private static Logger jamfLog = Logger.getLogger(PreStageLogHelper.class);

	public PreStageLogHelper()
	{
		super(new PreStageLog());
	}

	/**
	 * Creates the pre stage log using a new auto ID and then calls update.
	 * 
	 * @param preStageLog
	 *            the pre stage log
	 * @return true, if successful
	 * 
	 * @see com.pelreren.jss.objects.CRUDHelper#create
	 */
	@Override
	protected boolean create(PreStageLog preStageLog)
	{
		PreparedStatement ps = null;

		try
		{
			// the auto increment will fill in the ID key of the prestage log object
			String STATEMENT_INSERT = "INSERT INTO pre_stage_logs () VALUES ()";
			// The insert names no columns, so the new row carries only its generated
			// pre_stage_log_id until update runs.
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

			// The ID must be set before update, because update's WHERE clause matches on getID().
			// An unset ID would match no row.
			preStageLog.setID(DataSource.executeInsertAndReturnAutoID(ps));

			// update the log to have the remaining information set in the db
			if (!update(preStageLog))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error creating PreStageLog: ", e);
			// Returns false when the insert or ID lookup throws. A failed update is reported
			// through update's return value above.
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return true;
	}

	/**
	 * Read pre stage log with the given prestageLog id.
	 * 
	 * @param id
	 *            the prestage log id
	 * @return the PreStage Log with the matching id (null otherwise)
	 * 
	 * @see com.pelreren.jss.objects.CRUDHelper#read
	 */
	@Override
	protected PreStageLog read(int id)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreStageLog prestagelog = null;

		try
		{
			String SQL_STRING = "SELECT * FROM pre_stage_logs WHERE pre_stage_log_id = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);

			// Only the first matching row is used. A missing ID leaves the result null.
			if (rs.next())
			{
				prestagelog = new PreStageLog(rs);
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error loading PreStage Logs", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return prestagelog;
	}

	/**
	 * Update the given PreStage Log
	 * 
	 * @param preStageLog
	 *            the pre stage log to be updated
	 * 
	 * @return True if the PreStage Log was successfully updated
	 * 
	 * @see com.pelreren.jss.objects.CRUDHelper#update
	 */
	@Override
	protected boolean update(PreStageLog preStageLog)
	{
		PreparedStatement ps = null;
		try
		{
			String SQL_STRING = "UPDATE pre_stage_logs SET pre_stage_id = ?, computer_name = ?, computer_id = ?, "
					+ "date_entered_epoch = ?, log_id = ? WHERE pre_stage_log_id = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, preStageLog.getPreStageID());
			ps.setString(2, preStageLog.getComputerName());
			ps.setInt(3, preStageLog.getComputerID());
			// Stored as epoch milliseconds from the Calendar. A null getDateEntered() throws here,
			// and the catch below logs it.
			ps.setLong(4, preStageLog.getDateEntered().getTimeInMillis());
			ps.setInt(5, preStageLog.getLogID());
			ps.setInt(6, preStageLog.getID());
			DataSource.execute(ps);

		}
		catch (Exception t)
		{
			jamfLog.error("Error updating PreStage Logs", t);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		// Returns false from the catch above when the statement throws.
		return true;
	}

	/**
	 * Delete the given PreStage
	 * 
	 * @param preStageLog
	 *            the PreStage to be deleted
	 * 
	 * @return True if the PreStage was successfully deleted
	 * @see com.pelreren.jss.objects.CRUDHelper#delete
	 */
	@Override
	protected boolean delete(PreStageLog preStageLog)
	{
		PreparedStatement ps = null;
		try
		{
			String SQL_STRING = "DELETE FROM pre_stage_logs WHERE pre_stage_log_id = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, preStageLog.getID());
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error deleting PreStage Logs", t);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		// Errors are logged and return false from the catch above. Deleting an ID with no row is
		// not reported.
		return true;
	}

	/**
	 * Gets the logs for a given PreStage.
	 * 
	 * @param id
	 *            the prestage id
	 * 
	 * @return the logs for pre stage
	 */
	public static Collection<? extends PreStageLog> getLogsForPreStage(int id)
	{
		// Starts as an empty list, so a query failure returns the rows read so far, not null.
		List<PreStageLog> logs = new ArrayList<PreStageLog>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String SQL_STRING = "SELECT * FROM pre_stage_logs WHERE pre_stage_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				logs.add(new PreStageLog(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error reading logs for PreStage: " + id, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return logs;
	}

	/**
	 * Gets the logs for a given PreStage and Computer.
	 * 
	 * @param computerID
	 *            The id of the computer entry.
	 * @param prestageID
	 *            The id of the PreStage.
	 * 
	 * @return The corresponding PreStageLog object.
	 */
	public static PreStageLog getPreStageLogForComputerAndPrestage(int computerID, int prestageID)
	{
		PreStageLog log = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String SQL_STRING = "SELECT * FROM pre_stage_logs WHERE pre_stage_id = ? AND computer_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, prestageID);
			ps.setInt(2, computerID);
			rs = DataSource.executeQuery(ps);
			// If several rows share the PreStage and computer, only the first row returned is
			// used, with no ordering applied. Null means no match or an error.
			if (rs.next())
			{
				log = new PreStageLog(rs);
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error reading logs for PreStage: " + prestageID + " and computer id: " + computerID, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return log;
	}

	/**
	 * Gets the log associated with the corresponding PreStageLog object.
	 * 
	 * @param preStageLog
	 *            The PreStageLog object associated with the log.
	 * 
	 * @return The PreStageLog object with its associated log attached.
	 */
	public static PreStageLog getLog(PreStageLog preStageLog)
	{
		// Attaches whatever LogHelper.read returns for getLogID(), which may be -1 for a pending
		// entry. The same object is returned, not a copy.
		preStageLog.setLog(LogHelper.read(preStageLog.getLogID()));
		return preStageLog;
	}

	/**
	 * Removes the pre_stage_logs entries for the given prestage and name and marks the name as unused in
	 * pre_stage_computer_names. This frees up the name to be reused.
	 * @param prestageID the id of the PreStage
	 * @param name the computer name to free up
	 */
	public static void makeNameAvailable(int prestageID, String name)
	{
		PreparedStatement ps = null;
		try
		{
			String SQL_STATEMENT = "DELETE FROM pre_stage_logs WHERE pre_stage_id=? AND computer_name=?";
			ps = DataSource.prepareStatementForExecute(SQL_STATEMENT);
			ps.setInt(1, prestageID);
			ps.setString(2, name);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			// The second step still runs if this delete fails, so the name can be marked unused
			// while its log rows remain.
			jamfLog.error("Error deleting pre_stage_logs");
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		// The two steps run separately, with no transaction shared between them.
		try
		{
			String SQL_STATEMENT = "UPDATE pre_stage_computer_names SET used=0 WHERE pre_stage_id=? AND computer_name=?";
			ps = DataSource.prepareStatementForExecute(SQL_STATEMENT);
			ps.setInt(1, prestageID);
			ps.setString(2, name);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error updating pre_stage_computer_names");
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * If a computer has had a pending log, this method will return its id if it exists, otherwise -1 
	 * @param comp - the >ComputerShell< object the pending log would be on
	 * @return pre stage id of most recent pending log for this computer, or -1 if none
	 */
	public static int getPendingLogForComputer(ComputerShell comp)
	{
		int id = -1;

		// A null computer returns -1 without touching the database.
		if (comp == null) { return id; }
                String sql = "SELECT pre_stage_id FROM pre_stage_logs "
                        + "WHERE computer_id=? AND log_id=? ORDER BY pre_stage_log_id DESC";
		PreparedStatement ps = null;
                ResultSet rs = null;

                try
                {
                    ps = DataSource.prepareStatementForExecuteQuery(sql);
                    ps.setInt(1, comp.getID());
                    // A log_id of -1 marks an entry whose log has not been attached yet, so only
                    // pending entries match.
                    ps.setInt(2, -1);
                    rs = DataSource.executeQuery(ps);
                    // Sorting by descending pre_stage_log_id makes the first row the most recently
                    // inserted pending entry.
                    if(rs.next()) {
                        id = rs.getInt("pre_stage_id");
                    }
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up last pending pre_stage_logs for computer " + comp.getID(), t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
                return id;
	}

	 /**
     * @see com.pelreren.jss.objects.CRUDHelper#getFrequencyDistributionMetric()
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Produces a single total-count row with an empty metric type.
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' as metricType FROM pre_stage_logs");
    }

}
