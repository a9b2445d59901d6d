/*
 * Loads the one access-rights record from mobile_device_management_access_rights and caches it in
 * a static field. getMdmAccessRights creates a fresh helper, calls read, and stores the result
 * only if that helper's readFailed flag is still false. The create, update, delete and metric
 * overrides return false or null and do nothing else.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class MDMAccessRightsHelper extends CRUDHelper<MDMAccessRights>
{

	private static Logger jamfLog = Logger.getLogger(MDMAccessRightsHelper.class);

	/**
	 * Only read sets this, when the query throws. Each helper starts with false, so
	 * getMdmAccessRights creates a new helper for each uncached call.
	 */
	private boolean readFailed = false;

	public MDMAccessRightsHelper()
	{
		super(new MDMAccessRights());
	}


	@Override
	protected boolean create(MDMAccessRights object)
	{
		return false;
	}


	@Override
	protected MDMAccessRights read(int id)
	{
		MDMAccessRights accessRights = new MDMAccessRights();

		// The query has no WHERE clause, so the id argument plays no part and only the first
		// returned row is used. With no rows, the default-constructed object is returned.
		String SQL_STRING = "SELECT * FROM mobile_device_management_access_rights";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				accessRights = new MDMAccessRights(rs);
			}
		}
		catch (Exception t)
		{
			readFailed = true;
			jamfLog.error("Error:", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return accessRights;

	}


	@Override
	protected boolean update(MDMAccessRights object)
	{
		return false;
	}


	@Override
	protected boolean delete(MDMAccessRights object)
	{
		return false;
	}


	/**
	 * Cached for the life of the class and filled on first successful read; no update path clears it. The
	 * check-then-set is unsynchronized, so concurrent first calls may each run the query.
	 */
	private static MDMAccessRights mdmAccessRights = null;

	public static MDMAccessRights getMdmAccessRights()
	{
		if (mdmAccessRights == null)
		{
			MDMAccessRightsHelper helper = new MDMAccessRightsHelper();
			MDMAccessRights rights = helper.read(0);
			if (helper.readFailed)
			{
				// The fallback object is not cached, so the next call runs the query again.
				return rights;
			}
			mdmAccessRights = rights;
		}
		return mdmAccessRights;
	}

	public static boolean hasAccessRight(int deviceAccessRights, int accessRight)
	{
		// For example, rights 5 (binary 101) with right 4 gives 4, so true; with right 2 gives 0,
		// so false.
		return (deviceAccessRights & accessRight) > 0;
	}


	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		return null;
	}

}
