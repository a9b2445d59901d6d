/*
 * Groups repeated executions of one prepared statement into JDBC batches that commit in chunks of
 * batchSize rows, 1000 by default. addBatch queues the current parameters and flushes
 * automatically at each chunk boundary. execute flushes whatever is left, so it must be called
 * once after the last row.
 */
package com.pelreren.jss.database;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class BatchHelper
	extends StatementHelper
{
	private static Logger jamfLog = Logger.getLogger(BatchHelper.class);
	private static final int DEFAULT_BATCH_SIZE = 1000;

	protected int count = 0;
	protected int batchSize;
	private final boolean previousAutoCommit;

	public BatchHelper(Connection connection, String sql)
		throws SQLException
	{
		this(connection, sql, DEFAULT_BATCH_SIZE);
	}

	public BatchHelper(Connection connection, String sql, int batchSize)
		throws SQLException
	{
		super(connection, sql);
		this.batchSize = batchSize;
		// Auto-commit is off while a chunk is pending and restored after each chunk commits.
		this.previousAutoCommit = getConnection().getAutoCommit();
	}

	public void addBatch()
		throws SQLException
	{
		if (count == 0)
		{
			getConnection().setAutoCommit(false);
		}
		ps.addBatch();
		column = 1;
		count++;

		// Because execute resets count to 0, this fires each time a chunk fills: with 2500 rows
		// and size 1000 it flushes at rows 1000 and 2000, leaving 500 for the final execute.
		if (count % batchSize == 0)
		{
			execute();
		}
	}

	@Override
	public void execute()
		throws SQLException
	{
		if (count > 0)
		{
			jamfLog.debug("Executing batch (" + count + ")");
			ps.executeBatch();
			ps.getConnection().commit();
			count = 0;
			getConnection().setAutoCommit(previousAutoCommit);
		}
	}
}
