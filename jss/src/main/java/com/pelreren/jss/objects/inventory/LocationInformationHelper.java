/*
 * Runs static database operations on location records, logging exceptions and never rethrowing
 * them, so callers are not told of a failure. enterLocation always inserts a new locations row,
 * stores the generated id on the LocationInformation and links it to the target through a
 * location_history row. For a computer it then moves the peripherals' history rows and their user
 * to the new location. clearLocation replaces the object's in-memory location and deletes its
 * history rows, optionally together with the location rows they point to. The two delete methods
 * reset building or department references in locations to -1.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocationInformationHelper
{

	private static Logger jamfLog = Logger.getLogger( LocationInformationHelper.class );

	public static void enterLocation( final LocationInformation location, CRUDObject targetObject )
	{
		List<Peripheral> peripherals = new ArrayList<>();
		int priorLocationID = -1;

		jamfLog.debug( "Entering location..." );

		PreparedStatement ps = null;
		try
		{
			// For a computer, the replaced location is the in-memory id, or else the one
			// ComputerHelper finds by computer id; -1 remains when neither has one. The
			// peripherals recorded under that prior location are gathered together with those on
			// the computer object.
			if( targetObject instanceof Computer )
			{
				Computer computer = (Computer)targetObject;
				priorLocationID = computer.getLocationInformation().getID();
				if( priorLocationID == -1 )
				{
					LocationInformation li = ComputerHelper.getComputerLocationInformation( computer.getID() );
					if( li != null )
						priorLocationID = li.getID();
				}
				peripherals = ComputerHelper.lookupPeripherals( priorLocationID );
				peripherals.addAll( computer.getPeripherals() );
			}

			String STATEMENT_INSERT = "INSERT INTO locations "
					+ "(username, realname, building_id, room, department_id, "
					+ "phone, email, position, ldap_server_id, ldap_uid) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			ps = DataSource.prepareStatementForAutoID( STATEMENT_INSERT ) ;
			ps.setString( 1, location.getUsername() );
			ps.setString( 2, location.getRealname() );
			ps.setInt( 3, location.getBuilding().getID() );
			ps.setString( 4, location.getRoom() );
			ps.setInt( 5, location.getDepartment().getID() );
			ps.setString( 6, location.getPhone() );
			ps.setString( 7, location.getEmail() );
			ps.setString( 8, location.getPosition() );
			ps.setInt( 9, location.getLDAPServerID() );
			ps.setString( 10, location.getUid() );
			// The new id is needed by the history row and by the peripheral update below.
			location.setID( DataSource.executeInsertAndReturnAutoID( ps ) );


			// Picks the history column that matches the target's type, checked in this order. Only
			// Computer and MobileDevice also get the new id and location assigned in memory.
			if( targetObject instanceof Computer )
			{
				STATEMENT_INSERT = "INSERT INTO location_history "
						+ "(location_id, computer_id, date_assigned_epoch) "
						+ "VALUES (?, ?, ?)";
				((Computer)targetObject).setLocationID( location.getID() );
				((Computer) targetObject).setLocationInformation( location );

			}
			else if( targetObject instanceof MobileDevice )
			{
				STATEMENT_INSERT = "INSERT INTO location_history "
						+ "(location_id, mobile_device_id, date_assigned_epoch) "
						+ "VALUES (?, ?, ?)";
				((MobileDevice) targetObject).setLocationInformation( location );
				((MobileDevice) targetObject).setLocationID( location.getID() );
			}
			else if( targetObject instanceof Peripheral )
			{
				STATEMENT_INSERT = "INSERT INTO location_history "
						+ "(location_id, peripheral_id, date_assigned_epoch) "
						+ "VALUES (?, ?, ?)";
			}
			else if( targetObject instanceof MobileDevicePrestage )
			{
				STATEMENT_INSERT = "INSERT INTO location_history "
						+ "(location_id, mobile_device_prestage_id, date_assigned_epoch) "
						+ "VALUES (?, ?, ?)";
			}
			else if( targetObject instanceof ComputerPrestage )
			{
				STATEMENT_INSERT = "INSERT INTO location_history "
						+ "(location_id, computer_dep_prestage_id, date_assigned_epoch) "
						+ "VALUES (?, ?, ?)";
			}
			ps = DataSource.prepareStatementForExecute( STATEMENT_INSERT );
			ps.setInt( 1, location.getID() );
			ps.setInt( 2, targetObject.getID() );
			// The assignment is stamped with the epoch value from DateUtils.now().
			ps.setLong( 3,  DateUtils.now() );
			DataSource.execute( ps );
			DataSource.closeStatement( ps );

			// move the computer's peripherals over to the new location and user
			if( targetObject instanceof Computer && !peripherals.isEmpty() )
			{
				// Only history rows that still point to the prior location are moved. For example,
				// with prior id 7 and new id 12, rows with a listed peripheral_id and location_id
				// 7 become 12.
				final List< Integer > peripheralIDs = new ArrayList< Integer >();

				for( Peripheral peripheral : peripherals )
					peripheralIDs.add( peripheral.getID() );

				// Copied into an effectively final local so the anonymous executor can capture it.
				final int finalPriorLocationID = priorLocationID;
				DataSource.batchExecute( "UPDATE location_history SET location_id=? WHERE peripheral_id IN %batch% AND location_id=?", peripheralIDs, new DataSource.BatchExecutor() {
					@Override
					public void prepare( PreparedStatement ps ) throws SQLException
					{
						ps.setInt( 1, location.getID() );
						ps.setInt( 2, finalPriorLocationID );
					}
				} );

				// Each moved peripheral is assigned the user currently linked to the computer.
				User u = UserHelper.getUserForObject( targetObject );
				for( Peripheral p : peripherals )
				{
					UserHelper.updateUserForObject( p, u );
				}
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
			return;
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
	}

	/**
	 * Removes both the history rows and the location rows they reference.
	 */
	public static void clearLocation( CRUDObject targetObject )
	{
		clearLocation( targetObject, true );
	}

	/**
	 * Replaces the in-memory location with a new empty LocationInformation for the matched type,
	 * then deletes the rows. The locations delete finds its ids through location_history, so it
	 * has to run before the history rows are removed. When deleteAllLocationInformation is false,
	 * only the history links are deleted and the location rows remain.
	 */
	public static void clearLocation( CRUDObject targetObject, boolean deleteAllLocationInformation )
	{
		String STATEMENT_DELETE_LOCATION = "";
		String STATEMENT_DELETE_LOCATION_HISTORY = "";
		PreparedStatement ps = null;

		jamfLog.debug( "Clearing location..." );

		try
		{
			if( targetObject instanceof ComputerShell )
			{
				((ComputerShell)targetObject).setLocationInformation( new LocationInformation() );
				STATEMENT_DELETE_LOCATION_HISTORY = "DELETE FROM location_history WHERE computer_id = ?";
				STATEMENT_DELETE_LOCATION = "DELETE FROM locations WHERE location_id IN "
						+ "(SELECT location_id FROM location_history WHERE "
						+ "computer_id = ?)";
			}
			else if( targetObject instanceof MobileDeviceShell )
			{
				((MobileDeviceShell) targetObject).setLocationInformation( new LocationInformation() );
				STATEMENT_DELETE_LOCATION_HISTORY = "DELETE FROM location_history WHERE "
						+ "mobile_device_id = ?";
				STATEMENT_DELETE_LOCATION = "DELETE FROM locations WHERE "
						+ "location_id IN (SELECT location_id FROM location_history WHERE "
						+ "mobile_device_id = ?)";
			}
			else if( targetObject instanceof Peripheral )
			{
				((Peripheral) targetObject).setLocationInformation( new LocationInformation() );
				STATEMENT_DELETE_LOCATION_HISTORY = "DELETE FROM location_history WHERE "
						+ "peripheral_id = ?";
				STATEMENT_DELETE_LOCATION = "DELETE FROM locations WHERE "
						+ "location_id IN (SELECT location_id FROM location_history WHERE "
						+ "peripheral_id = ?)";
			}
			else if( targetObject instanceof MobileDevicePrestage )
			{
				((MobileDevicePrestage)targetObject).setLocationInformation( new LocationInformation() );
				STATEMENT_DELETE_LOCATION_HISTORY = "DELETE FROM location_history WHERE "
						+ "mobile_device_prestage_id = ?";
				STATEMENT_DELETE_LOCATION = "DELETE FROM locations WHERE "
						+ "location_id IN (SELECT location_id FROM location_history WHERE "
						+ "mobile_device_prestage_id = ?)";
			}
			else if( targetObject instanceof ComputerPrestage )
			{
				((ComputerPrestage) targetObject).setLocationInformation( new LocationInformation() );
				STATEMENT_DELETE_LOCATION_HISTORY = "DELETE FROM location_history WHERE "
						+ "computer_dep_prestage_id = ?";
				STATEMENT_DELETE_LOCATION = "DELETE FROM locations WHERE "
						+ "location_id IN (SELECT location_id FROM location_history WHERE "
						+ "computer_dep_prestage_id = ?)";
			}

			if( deleteAllLocationInformation )
			{
				ps = DataSource.prepareStatementForExecute( STATEMENT_DELETE_LOCATION );
				ps.setInt( 1, targetObject.getID() );
				DataSource.execute( ps );
			}

			ps = DataSource.prepareStatementForExecute( STATEMENT_DELETE_LOCATION_HISTORY );
			ps.setInt( 1, targetObject.getID() );
			DataSource.execute( ps );
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
			return;
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
	}

	public static void deleteBuildingFromLocations( int buildingId )
	{
		// Locations that pointed at the removed building are kept and only have building_id set to
		// -1, so their other fields survive.
		String sql = "UPDATE locations SET building_id = -1 WHERE building_id = ?";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setInt( 1, buildingId );
			DataSource.execute( ps );
		}
		catch( Exception t )
		{
			jamfLog.error( "Error deleting building ID from locations", t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
	}

	public static void deleteDepartmentFromLocations( int departmentId )
	{
		// Same approach as for buildings: the department reference becomes -1 and the location
		// rows are kept.
		String sql = "UPDATE locations SET department_id = -1 WHERE department_id = ?";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setInt( 1, departmentId );
			DataSource.execute( ps );
		}
		catch( Exception t )
		{
			jamfLog.error( "Error deleting department ID from locations", t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
	}

}
