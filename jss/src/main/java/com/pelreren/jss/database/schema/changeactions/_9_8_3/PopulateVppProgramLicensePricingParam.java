/*
 * Fills pricing_param on vpp_mobile_device_app_license_app rows from the distinct pricing_param
 * values in vpp_licenses for the same admin account and adam_id. process reads every asset row
 * into a multimap keyed by admin account id and calls updateAsset for each pair. updateAsset sets
 * the value when there is one, sets the first value and inserts copies for the rest when there are
 * several, and only logs when there are none. Only a failure of the first read makes process
 * return false; the results of updateAsset are ignored.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_3;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Populates pricing_param on the vpp mobile device app license apps from the distinct pricing
 * parameters of their vpp licenses. When several pricing parameters exist for one asset, the asset
 * row is copied once for each additional pricing parameter.
 */
@VersionChange( version = "9.83" )
public class PopulateVppProgramLicensePricingParam extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger( PopulateVppProgramLicensePricingParam.class );

	@Override
	public boolean process()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Keys are vpp_admin_account_id and values are adam_id. A list multimap keeps duplicate
		// pairs, so a pair that appears in two rows is processed twice.
		ArrayListMultimap multimap = ArrayListMultimap.create();
		try
		{
			String sql = "SELECT adam_id, vpp_admin_account_id FROM vpp_mobile_device_app_license_app";
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			rs = DataSource.executeQuery( ps );
			while ( rs.next() )
			{
				( ( ListMultimap ) multimap ).put( rs.getInt( "vpp_admin_account_id" ),
				              rs.getLong( "adam_id" ) );
			}
		}
		catch ( Exception e )
		{
			jamfLog.error( "", e );
			return false;
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		for ( Integer adminAccountId : ( Set<Integer> ) multimap.keySet() )
		{
			for ( Long adamId : ( List<Long> ) multimap.get( adminAccountId ) )
			{
				updateAsset( adminAccountId, adamId );
			}
		}

		return true;
	}

	/**
	 * Returns false only if the distinct-value query fails; the outcomes of update and
	 * updateAndInsert are not checked.
	 */
	private boolean updateAsset( Integer adminAccountId, Long adamId )
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<VPPProgramLicenseHelper.VppPricingParam> pricingParams = new ArrayList<VPPProgramLicenseHelper.VppPricingParam>();
		try
		{
			String sql = "SELECT DISTINCT pricing_param FROM vpp_licenses WHERE vpp_admin_account_id=? AND adam_id=?";
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			ps.setInt( 1, adminAccountId );
			ps.setLong( 2, adamId );
			rs = DataSource.executeQuery( ps );
			while ( rs.next() )
			{
				// Each string is mapped through VppPricingParam.fromValue, and any exception
				// thrown there is caught below and returns false.
				pricingParams.add( VPPProgramLicenseHelper.VppPricingParam.fromValue( rs.getString( "pricing_param" ) ) );
			}
		}
		catch ( Exception e )
		{
			jamfLog.error( "", e );
			return false;
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		if ( pricingParams.isEmpty() )
		{
			jamfLog.error( "Cannot populate pricing_param for admin account " + adminAccountId + " adam ID " + adamId );
		}
		else if ( pricingParams.size() == 1 )
		{
			update( adminAccountId, adamId, pricingParams.get( 0 ) );
		}
		else
		{
			updateAndInsert( adminAccountId, adamId, pricingParams );
		}

		return true;
	}

	/**
	 * Sets pricing_param on every row that matches the adam_id and account, and returns false if
	 * the statement fails.
	 */
	private boolean update( Integer adminAccountId, Long adamId, VPPProgramLicenseHelper.VppPricingParam pricingParam )
	{
		PreparedStatement ps = null;
		try
		{
			String sql = "UPDATE vpp_mobile_device_app_license_app SET pricing_param=? WHERE adam_id=? AND vpp_admin_account_id=?";
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setString( 1, pricingParam.getValue() );
			ps.setLong( 2, adamId );
			ps.setInt( 3, adminAccountId );
			DataSource.execute( ps );
		}
		catch ( Exception e )
		{
			jamfLog.error( "", e );
			return false;
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
		return true;
	}

	/**
	 * Example with values [A, B, C]: update sets the asset rows to A, then each pass of the loop
	 * copies the rows now holding A with pricing_param B, then C. An asset that had one row ends
	 * with one row per value. Insert failures are logged and skipped, and the return value
	 * reflects only the first update.
	 */
	private boolean updateAndInsert( Integer adminAccountId, Long adamId, List<VPPProgramLicenseHelper.VppPricingParam> pricingParams )
	{
		boolean success = update( adminAccountId, adamId, pricingParams.get( 0 ) );
		if ( success )
		{
			PreparedStatement ps = null;
			for ( int i = 1; i < pricingParams.size(); i++ )
			{
				String sql = "INSERT INTO vpp_mobile_device_app_license_app (vpp_admin_account_id, adam_id, product_type, name, icon_id, cost, currency, device_assignable, pricing_param) " +
						"SELECT vpp_admin_account_id, adam_id, product_type, name, icon_id, cost, currency, device_assignable, ? " +
						"FROM vpp_mobile_device_app_license_app " +
						"WHERE vpp_admin_account_id=? AND adam_id=? AND pricing_param=?";
				try
				{
					ps = DataSource.prepareStatementForExecute( sql );
					ps.setString( 1, pricingParams.get( i ).getValue() );
					ps.setInt( 2, adminAccountId );
					ps.setLong( 3, adamId );
					// Copies are taken from rows holding the first value, so the update must run
					// before the loop, or the SELECT would match no rows.
					ps.setString( 4, pricingParams.get( 0 ).getValue() );
					DataSource.execute( ps );
				}
				catch ( Exception e )
				{
					jamfLog.error( "", e );
				}
				finally
				{
					DataSource.closeStatement( ps );
				}

			}
		}
		return success;
	}
}
