/*
 * Stores and loads peripherals through the base CRUD helper's create, read, update and delete
 * hooks, spreading each one over the peripherals, purchasing_information, location_history and
 * locations tables plus attachment assignments. A peripheral's location depends on its parent
 * computer ID: at -1 it keeps its own location history, otherwise it follows the parent computer's
 * current location and user. Creation inserts an empty row for the generated key and then relies
 * on update to write the values. A static list and ID map act as a cache rebuilt by refresh, and
 * lookups by ID trigger that refresh lazily the first time. Failures are logged and reported
 * through false or null results, never thrown.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PeripheralHelper extends CRUDHelper<Peripheral>
{
	private static final Logger jamfLog = Logger.getLogger(PeripheralHelper.class);
	/**
	 * Cached peripherals from the last refresh; stays null until refresh has run at least once.
	 */
	private static List<Peripheral> peripherals = null;
	
	/**
	 * Built in the same pass as the list and swapped in with it, so both describe the same
	 * refresh.
	 */
	private static Map<Integer, Peripheral> peripheralsByID = null;
	
	public PeripheralHelper()
	{
		super(new Peripheral());
	}
	
	/**
	 * Create a new peripheral in the peripherals table, assign its new ID and store its data. Always returns true.
	 */
	@Override
	protected boolean create(Peripheral peripheral)
	{
		PreparedStatement ps = null;
		try
		{
			// The insert names no columns, so the row gets only database defaults and its
			// generated key; the real values are written by update right after.
			String STATEMENT_INSERT = "INSERT INTO peripherals () VALUES ()";
			
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			// The new ID has to be set before update runs, because update locates the row by
			// peripheral_id.
			peripheral.setID(DataSource.executeInsertAndReturnAutoID(ps));
			if (!update(peripheral))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}
	
	@Override
	protected Peripheral read(int id)
	{
		// Stays null when no row has this ID.
		Peripheral peripheral = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			//Get peripheral
			String SQL_STRING = "SELECT * FROM peripherals WHERE peripheral_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				peripheral = new Peripheral(rs);
			}
			// Each statement is closed before the variables are reused, so the finally block only
			// has to close the last pair.
			DataSource.closeResultSet(ps, rs);
			
			//get purchasing information
			SQL_STRING = "SELECT * FROM purchasing_information WHERE peripheral_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, peripheral.getID());
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				peripheral.setPurchasingInformation(new PurchasingInformation(rs));
			}
			DataSource.closeResultSet(ps, rs);
			
			//load attachments
			AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(peripheral.getID(), "8");
			for (AttachmentAssignment attachmentAssignment : attachmentAssignments)
			{
				FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
				peripheral.getAttachments().add(fileAttachment);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, so the caller gets back whatever was loaded before the
			// failure.
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		if (peripheral != null)
		{
			// Runs after the finally block has closed this method's statements; readLocation opens
			// and closes its own.
			readLocation(peripheral);
		}
		
		return peripheral;
	}
	
	/**
	 * Fills in the location and the parent computer, and also the user once user migration has
	 * occurred. It is public so that refresh can use it on peripherals built straight from result
	 * sets.
	 */
	public static void readLocation(Peripheral peripheral)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		if (peripheral.getParentComputerID() != -1)
		{
			//In this case, the peripheral is attached to a computer. Use the computers current location info, and do not populate
			//the peripheral's location history
			
			LocationInformation li = ComputerHelper.getComputerLocationInformation(peripheral.getParentComputerID());
			// A null result leaves the location ID at -1 with an empty LocationInformation rather
			// than a null one.
			if (li != null)
			{
				peripheral.setLocationID(li.getID());
				peripheral.setLocationInformation(li);
			}
			else
			{
				peripheral.setLocationID(-1);
				peripheral.setLocationInformation(new LocationInformation());
			}
		}
		else
		{
			try
			{
				// get the current location id for the peripheral
				int locationId = -1;
				// Treats the largest location_id recorded for this peripheral as its current
				// location.
				String SQL_STRING = "SELECT MAX(location_id) as locationId FROM location_history WHERE peripheral_id=?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, peripheral.getID());
				rs = DataSource.executeQuery(ps);

				// An aggregate with no GROUP BY returns one row even with no history; MAX is then
				// SQL NULL, which getInt reads as 0, so the lookups below run with location 0.
				if (rs.next())
				{
					locationId = rs.getInt("locationId");
				}
				DataSource.closeResultSet(ps, rs);
				
				// load the location information for this location id
				if (locationId != -1)
				{
					SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
					ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
					ps.setInt(1, locationId);
					rs = DataSource.executeQuery(ps);
					
					if(rs.next())
					{
						peripheral.setLocationInformation(new LocationInformation(rs));
					}
					DataSource.closeResultSet(ps, rs);
				
					// get the parent computer of this location
					SQL_STRING = "SELECT computer_id FROM location_history WHERE location_id = ? AND computer_id > 0 ";
					ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
					ps.setInt(1, locationId);
					rs = DataSource.executeQuery(ps);
					
					// Only the first matching computer is used.
					if (rs.next())
					{
						int computerId = rs.getInt("computer_id");
						// Closed before the computer lookup, which does its own database work.
						DataSource.closeResultSet(ps, rs);
						ComputerShell cs = ComputerHelper.getComputerByID(computerId);
						if (cs != null)
						{
							// Marks the peripheral as attached to that computer even though its
							// location came from its own history.
							peripheral.setParentComputerID(cs.getID());
							peripheral.setParentComputerName(cs.getName());
						}
					}
				}
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}
		
		// The user is loaded only after migration; before that it is left as the Peripheral object
		// holds it.
		if (UserMigrationHelper.hasUserMigrationOccurred())
		{
			peripheral.setUser(UserHelper.getUserForObject(peripheral));
		}
	}
	
	@Override
	protected boolean update(Peripheral peripheral)
	{
		PreparedStatement ps = null;
		
		boolean output = false;
		try
		{
			// The ID is the eleventh and last parameter; the ten before it follow the column order
			// in this statement.
			String STATEMENT_UPDATE = "UPDATE peripherals SET type=?, field_0=?, field_1=?, field_2=?, field_3=?, field_4=?, field_5=?, field_6=?, bar_code_1=?,bar_code_2=? WHERE peripheral_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, peripheral.getType());
			ps.setString(2, peripheral.getField_0());
			ps.setString(3, peripheral.getField_1());
			ps.setString(4, peripheral.getField_2());
			ps.setString(5, peripheral.getField_3());
			ps.setString(6, peripheral.getField_4());
			ps.setString(7, peripheral.getField_5());
			ps.setString(8, peripheral.getField_6());
			ps.setString(9, peripheral.getBarCode1());
			ps.setString(10, peripheral.getBarCode2());
			ps.setInt(11, peripheral.getID());
			DataSource.execute(ps);
			// Closed now because ps is reused for the statements that follow.
			DataSource.closeStatement(ps);

			// Purchasing information is always stored. The location is set directly if the peripheral doesn't reside
			// on a parent computer, otherwise its location history points to the parent computer's location.
			PurchasingInformationHelper.enterPurchasingInformation(peripheral.getPurchasingInformation(), peripheral);
			if (peripheral.getParentComputerID() == -1)
			{
				LocationInformationHelper.enterLocation(peripheral.getLocationInformation(), peripheral);
				if (UserMigrationHelper.hasUserMigrationOccurred())
				{
					UserHelper.updateUserForObject(peripheral, peripheral.getUser());
				}
			}
			else
			{
				// look up the parent computer of this peripheral
				Computer computer = ComputerHelper.lookupDetailedComputer(peripheral.getParentComputerID());

				// purge existing parent computer location data
				STATEMENT_UPDATE = "DELETE FROM location_history WHERE peripheral_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
				ps.setInt(1, peripheral.getID());
				DataSource.execute(ps);

				// create new parent computer location data
				STATEMENT_UPDATE = "INSERT INTO location_history (location_id, peripheral_id, date_assigned_epoch) VALUES (?, ?, ?)";
				ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
				ps.setInt(1, computer.getLocationID());
				ps.setInt(2, peripheral.getID());
				ps.setLong(3, DateUtils.now());
				DataSource.execute(ps);
				
				if (UserMigrationHelper.hasUserMigrationOccurred())
				{
					// An attached peripheral takes its user from the parent computer, not from its
					// own user field.
					UserHelper.updateUserForObject(peripheral, computer.getUser());
				}
			}
			// Reached only when every statement above ran without an exception.
			output = true;
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			return output;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}

	@Override
	protected boolean delete(Peripheral peripheral)
	{
		PreparedStatement ps = null;
		
		// Only these two tables are cleared, in this order; an exception on the first stops the
		// loop before location_history.
		List<String> tables = new ArrayList<>();
		tables.add("peripherals");
		tables.add("location_history");

		boolean output = false;
		try
		{
			for (String tableName : tables)
			{
				// The table name comes from the fixed list above, never from input.
				String SQL_STRING = "DELETE FROM " + tableName + " WHERE peripheral_id=?";
				ps = DataSource.prepareStatementForExecute(SQL_STRING);
				ps.setInt(1, peripheral.getID());
				DataSource.execute(ps);
			}
			output = true;
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			return output;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}
	
	/**
	 * Appends to whatever list getAttachments returns without clearing it. Returns the same
	 * peripheral so calls can be chained.
	 */
	public static Peripheral loadAttachments(Peripheral peripheral)
	{
		AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(peripheral.getID(), "8");
		for (AttachmentAssignment attachmentAssignment : attachmentAssignments)
		{
			FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
			peripheral.getAttachments().add(fileAttachment);
		}
		
		return peripheral;
	}
	
	/**
	 * Runs the same query as read. When no row exists, the peripheral's current purchasing
	 * information is left unchanged.
	 */
	public static Peripheral loadPurchasingInformation(Peripheral peripheral)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String SQL_STRING = "SELECT * FROM purchasing_information WHERE peripheral_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, peripheral.getID());
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				peripheral.setPurchasingInformation(new PurchasingInformation(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error(t, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return peripheral;
	}
	
	/** Change all peripherals using the peripheral type of oldName to newName */
	protected boolean updatePeripheralNames(String oldName, String newName)
	{
		boolean worked = true;
		PreparedStatement ps = null;
		try
		{
			//Update peripherals
			String SQL_STRING = "UPDATE peripherals SET type=? WHERE type=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setString(1, newName);
			ps.setString(2, oldName);
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			worked = false;
			return worked;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return worked;
	}
	
	/**
	 * Rearranges the stored field values of every peripheral of this type to match the type's
	 * field order. New slot i receives the old value at the field's original order. For example, a
	 * field now at position 0 with original order 2 moves the old field_2 value into field_0.
	 */
	protected boolean updatePeripheralValues(PeripheralType peripheralType)
	{
		boolean worked = true;
		List<Integer> peripheralIDs = new ArrayList<>();
		PreparedStatement ps = null;
		try
		{
			String SQL_STRING = "SELECT peripheral_id from peripherals WHERE type=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setString(1, peripheralType.getName());
			// The peripheral IDs are collected first, and each peripheral is then read and written
			// separately.
			ResultSet rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				peripheralIDs.add(rs.getInt("peripheral_id"));
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			worked = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		for (Integer peripheralID : peripheralIDs)
		{
			// Each ID is fully reloaded, location and attachments included, just to get its old
			// field values.
			Peripheral peripheral = read(peripheralID);
			// Slots with no field, a negative original order or an index past 6 are never set on
			// this fresh object, so its default values are written for them.
			Peripheral newPeripheral = new Peripheral();
			
			for (int i=0; i<peripheralType.fieldCount(); i++)
			{
				PeripheralTypeField ptf = peripheralType.getField(i);
				if (ptf != null)
				{
					if (ptf.getOriginalOrder() >= 0 )
					{
						switch (i)
						{
							case 0:
								newPeripheral.setField_0(peripheral.getField(ptf.getOriginalOrder()));
								break;
							case 1:
								newPeripheral.setField_1(peripheral.getField(ptf.getOriginalOrder()));
								break;
							case 2:
								newPeripheral.setField_2(peripheral.getField(ptf.getOriginalOrder()));
								break;
							case 3:
								newPeripheral.setField_3(peripheral.getField(ptf.getOriginalOrder()));
								break;
							case 4:
								newPeripheral.setField_4(peripheral.getField(ptf.getOriginalOrder()));
								break;
							case 5:
								newPeripheral.setField_5(peripheral.getField(ptf.getOriginalOrder()));
								break;
							case 6:
								newPeripheral.setField_6(peripheral.getField(ptf.getOriginalOrder()));
								break;
						}
					}
				}
			}
			
			try
			{
				//Update peripherals
				String STATEMENT_UPDATE = "UPDATE peripherals SET field_0=?, field_1=?, field_2=?, field_3=?, field_4=?, field_5=?, field_6=? WHERE peripheral_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
				ps.setString(1, newPeripheral.getField_0());
				ps.setString(2, newPeripheral.getField_1());
				ps.setString(3, newPeripheral.getField_2());
				ps.setString(4, newPeripheral.getField_3());
				ps.setString(5, newPeripheral.getField_4());
				ps.setString(6, newPeripheral.getField_5());
				ps.setString(7, newPeripheral.getField_6());
				ps.setInt(8, peripheralID);
				DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
		return worked;
	}
	
	public static List<Peripheral> getPeripheralsBySimpleSearch(Site currentSite, List<String> searchTerms)
	{
		String SQL_STRING;
		
		List<Peripheral> matchingPeripherals = new ArrayList<>();
		// With no terms, every peripheral is returned ordered by field_0. currentSite narrows the
		// result only in this branch, through the site's ID list.
		if (searchTerms.isEmpty())
		{
			SQL_STRING = "SELECT * FROM peripherals ";
			if (currentSite != null)
			{
				SQL_STRING += "WHERE peripheral_id IN " + currentSite.getPeripheralIDsForInStatement();
			}
			SQL_STRING += " ORDER BY field_0";
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				rs = DataSource.executeQuery(ps);
				while (rs.next())
				{
					matchingPeripherals.add(new Peripheral(rs));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			return matchingPeripherals;
		}

		// The order of this list must match the order of placeholders that appendWhereClause
		// produces, because binding walks the columns in this same order.
		List<String> simpleSearchColumns = new ArrayList<>();
		simpleSearchColumns.add("type");
		simpleSearchColumns.add("field_0");
		simpleSearchColumns.add("field_1");
		simpleSearchColumns.add("field_2");
		simpleSearchColumns.add("field_3");
		simpleSearchColumns.add("field_4");
		simpleSearchColumns.add("field_5");
		simpleSearchColumns.add("field_6");
		simpleSearchColumns.add("bar_code_1");
		simpleSearchColumns.add("bar_code_2");

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM peripherals WHERE ");
			SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);
			ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

			// Each term is bound once per column, so 3 terms give 30 parameters, 1 through 30.
			int index = 1;
			for(String s : searchTerms)
			{
				// A leading "-" is removed from the bound value; the full term list is also what
				// appendWhereClause received.
				boolean negative = s.startsWith("-");
				if(negative) s = s.substring(1);

				for (String column : simpleSearchColumns)
				{
					// '*' becomes the SQL LIKE wildcard, so "mon*" is bound as "mon%".
					ps.setString(index++, s.replace('*', '%') );
				}
			}
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				matchingPeripherals.add(new Peripheral(rs));
			}
			DataSource.closeResultSet(ps, rs);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return matchingPeripherals;
	}
	
	@Override
	public void refresh()
	{
		// Results go into temporary collections first, so readers keep seeing the old cache while
		// the reload runs.
		List<Peripheral> peripheralsTmp = new ArrayList<>();
		Map<Integer, Peripheral> peripheralsByIDTmp = new HashMap<>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String STATEMENT_SELECT_ALL = "SELECT * FROM peripherals";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
			rs = DataSource.executeQuery(ps);
			
			while (rs.next())
			{
				Peripheral peripheral = new Peripheral(rs);
				peripheralsTmp.add(peripheral);
				peripheralsByIDTmp.put(peripheral.getID(), peripheral);
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		//load all of the data for the peripherals after the query's statement has been closed
		for (Peripheral peripheral : peripheralsTmp)
		{
			// Each of these helpers runs its own queries, one round per peripheral.
			readLocation(peripheral);
			loadPurchasingInformation(peripheral);
			loadAttachments(peripheral);
		}
		
		//put at end, so any exceptions will leave old data in place
		peripherals = peripheralsTmp;
		peripheralsByID = peripheralsByIDTmp;
		
		super.refresh();
	}
	
	/**
	 * Returns the cached list itself, not a copy. Unlike getPeripheralByID it never triggers a
	 * refresh, so it is null before the first refresh.
	 */
	public static List<Peripheral> getPeripherals()
	{
		return peripherals;
	}
	
	public static List<Peripheral> getPeripheralsByType(String type)
	{
		// Matching is exact and case-sensitive, through String.equals.
		List<Peripheral> matchingPeripherals = new ArrayList<>();
		for (Peripheral p : getPeripherals())
		{
			if (type.equals(p.getType()))
			{
				matchingPeripherals.add(p);
			}
		}
		return matchingPeripherals;
	}
	
	private static Map<Integer, Peripheral> getPeripheralsByID()
	{
		// The first lookup fills the cache with a throwaway helper, and this static map is set
		// during that refresh.
		if (peripheralsByID == null)
		{
			(new PeripheralHelper()).refresh();
		}
		return peripheralsByID;
	}
	
	public static Peripheral getPeripheralByID(int id)
	{
		return getPeripheralsByID().get(id);
	}
	
	public static Peripheral getPeripheralByID(String StringID)
	{
		// A string that is not a number falls back to -1, which is then looked up like any other
		// key.
		int id = -1;
		try
		{
			id = Integer.parseInt(StringID);
		}
		catch (NumberFormatException e)
		{
		}
		return getPeripheralByID(id);
	}
	
	@Override
	public List<Peripheral> getDependsOn(CRUDObject dependency)
	{
		// For a user, returns that user's own peripheral list; every other kind of dependency goes
		// to the base class.
		if (dependency instanceof User)
		{
			return ((User) dependency).getPeripherals();
		}
		return super.getDependsOn(dependency);
	}
	
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		// One row counts all peripherals under an empty metric type label.
		return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM peripherals");
	}
}
