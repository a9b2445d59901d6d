package com.pelreren.jss.database.schema.changeactions._9_3_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DatabaseChangeAction to store cost and currency details for VPP Licenses
 */
public class FillAdditionalLicenseDetails extends DatabaseChangeAction
{
	private static final Logger jamfLog = Logger.getLogger(FillAdditionalLicenseDetails.class);

	/**
	 * Run the process
	 */
	@Override
	public boolean process()
	{
		boolean success = true;
		// Keys are app record ids and values are ADAM ids; if the query fails the map is empty and
		// process returns true having done nothing.
		Map<Integer, Integer> ids = getIds();
		for (int id : ids.keySet())
		{
			String storeRegion = getStoreRegion(id);
			// The &= keeps looping after a failure so every app is attempted, but any single
			// failed store makes the whole action report false.
			success &= grabInfoFromItunes(id, ids.get(id), storeRegion);
		}
		return success;
	}

	/**
	 * Get all the relevant IDs
	 * @return a Map of application ids to ADAM Ids
	 */
	private Map<Integer, Integer> getIds()
	{
		Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT id, adam_id FROM vpp_mobile_device_app_license_app";

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);

			while (rs.next()) ids.put(rs.getInt("id"), rs.getInt("adam_id"));
		}
		catch (Throwable t)
		{
			jamfLog.error("", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return ids;
	}

	/**
	 * Get the store region based on the app id
	 * @param id app id
	 * @return the store region
	 */
	private String getStoreRegion(int id)
	{
		// Stays empty when the app has no matching admin account row or the query fails; the
		// lookup is still attempted with an empty region.
		String region = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql =
				"SELECT itunes_store_region FROM vpp_admin_accounts WHERE vpp_admin_account_id = "
						+ "(SELECT vpp_admin_account_id FROM vpp_mobile_device_app_license_app WHERE id=?)";

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				region = rs.getString("itunes_store_region");
			}
		}
		catch (Throwable t)
		{
			jamfLog.error("", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return region;
	}

	/**
	 * Hit the iTunes store and pull the information we need
	 * @param id Id of the app record
	 * @param adamId ADAM Id of the app
	 * @param storeRegion Store region to look up
	 * @return false if storing the results failed
	 */
	private boolean grabInfoFromItunes(int id, long adamId, String storeRegion)
	{
		boolean success = true;
		//defaults
		float cost = 0;
		String currency = "";

		// The int ADAM id widens to long here and is passed to the lookup as its decimal string.
		List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(storeRegion, String.valueOf(adamId), null);
		if (!results.isEmpty())
		{
			try
			{
				// An unparseable price leaves cost at 0 but the currency is still stored, so a row
				// can hold cost 0 with a real currency.
				cost = Float.parseFloat(results.get(0).getPrice());
			}
			catch (NumberFormatException e)
			{
				//ignore, we will go with the default cost
			}

			currency = results.get(0).getCurrency();
			success = storeResults(id, cost, currency);
		}
		else
		{
			// No store match is not a failure; success stays true and the row is left untouched.
			jamfLog.debug("Could not lookup cost for app " + id);
		}
		return success;
	}

	/**
	 * Store the results from the iTunes store lookup
	 * @param id Id of the app record
	 * @param cost cost of the app
	 * @param currency currency code
	 * @return false if the update failed
	 */
	private boolean storeResults(int id, float cost, String currency)
	{
		boolean success = true;
		PreparedStatement ps = null;
		String sql = "UPDATE vpp_mobile_device_app_license_app SET cost=?, currency=? WHERE id=?";

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);

			ps.setFloat(1, cost);
			ps.setString(2, currency);
			ps.setInt(3, id);
			DataSource.execute(ps);
		}
		catch (Throwable t)
		{
			jamfLog.error("", t);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return success;
	}
}
