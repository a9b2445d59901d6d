/*
 * Looks up single rows of mobile_device_management_commands and builds
 * MobileDeviceManagementCommand objects from them. The overridden read looks up by numeric id, and
 * the static readByUuid looks up by UUID. Both run a parameterised query, keep the last row read
 * and close the statement and result set in finally. They return null when nothing matches or when
 * an error is logged.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class MDMCommandHelper extends AbstractCommandHelper<MobileDeviceManagementCommand>
{
	public MDMCommandHelper()
	{
		super(new MobileDeviceManagementCommand());
	}

	public MDMCommandHelper(MobileDeviceManagementCommand object)
	{
		super(object);
	}

	private final static Logger jamfLog = Logger.getLogger(MDMCommandHelper.class);

	@Override
	protected MobileDeviceManagementCommand read(int id)
	{
		MobileDeviceManagementCommand object = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			// Each row replaces the previous object, so if several rows match, the last one read
			// is returned. With no rows, object stays null.
			while (rs.next())
			{
				object = new MobileDeviceManagementCommand(rs);
			}
		}
		catch (Exception e)
		{
			//catch any type of exceptions
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return object;
	}

	public static MobileDeviceManagementCommand readByUuid(String uuid)
	{
		MobileDeviceManagementCommand object = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE uuid = ?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setString(1, uuid);
			rs = DataSource.executeQuery(ps);
			// The same last-row-wins loop as read. Callers must handle null for an unknown UUID or
			// a logged failure.
			while (rs.next())
			{
				object = new MobileDeviceManagementCommand(rs);
			}
		}
		catch (Exception e)
		{
			//catch any type of exceptions
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return object;
	}

	/**
	 * Methods Purpose: Get the frequency distribution of this object's objectid's.
	 */
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		return null;
	}
}
