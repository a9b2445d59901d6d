/*
 * Links each peripheral to a user, but only when user_object_metadata flags that users have been
 * migrated. It first maps every peripheral to the highest location_id it has in location_history,
 * then maps those location ids to computer ids. A peripheral whose location row names a computer
 * takes that computer's user. Otherwise the username stored on the location is looked up in
 * user_object, and a new user is inserted from the location fields if none exists. Each link is
 * written to user_objects through updateUserForObject.
 */
package com.pelreren.jss.database.schema.changeactions._9_3_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@VersionChange(version = "9.31")
public class MigratePeripheralUsers extends DatabaseVersionAction {
	static Logger jamfLog = Logger.getLogger(MigratePeripheralUsers.class);
	
	@Override
	public boolean process()
	{
		boolean success = true;
		
		boolean hasMigrated = false;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = "SELECT has_migrated FROM user_object_metadata";
			ps = DataSource.prepareStatementForExecute(sql);
			rs = DataSource.executeQuery(ps);
			
			// Only the first row is read. With no rows the flag stays false, and the method
			// returns true without changing anything.
			if(rs.next())
				hasMigrated = rs.getInt("has_migrated") == 1;
		}
		catch (Exception e)
		{
			jamfLog.error("Error determining migrated state", e);
			// Returning inside the try still runs the finally block, so the statement and result
			// set are closed.
			return false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		if(hasMigrated)
		{
			Map<Integer, Integer> peripheralLocation = new HashMap<>();
			try
			{
				// Example: location_history rows (peripheral 7, location 12) and (peripheral 7,
				// location 15) give the entry 7 -> 15. Rows with peripheral_id 0 are excluded.
				String sql  = "SELECT location_history.peripheral_id, MAX(location_history.location_id) AS last_location_id "
							+ "FROM location_history "
							+ "WHERE location_history.peripheral_id <> 0 "
							+ "GROUP BY location_history.peripheral_id";
				ps = DataSource.prepareStatementForExecute(sql);
				rs = DataSource.executeQuery(ps);
				
				while(rs.next())
					peripheralLocation.put(rs.getInt("peripheral_id"), rs.getInt("last_location_id"));
			}
			catch (Exception e)
			{
				jamfLog.error("Error reading peripherals", e);
				return false;
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
				
			Map<Integer, Integer> locationComputer = new HashMap<>();
			
			// Failures here are swallowed and leave locationComputer empty, so every peripheral
			// then takes the username path below.
			try
			{
				// A location id maps to a computer only when a history row with that id also names
				// a computer. If several such rows share a location id, the last one read wins.
				String sql = "SELECT location_id, computer_id " +
							"FROM location_history " +
							"WHERE computer_id <> 0 AND location_id IN " + SQLUtils.generateInClause(peripheralLocation.values());
			
				ps = DataSource.prepareStatementForExecuteQuery(sql);
				rs = DataSource.executeQuery(ps);
				
				while(rs.next())
					locationComputer.put(rs.getInt("location_id"), rs.getInt("computer_id"));
			}
			catch(Throwable t)
			{}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			for(int id : peripheralLocation.keySet())
			{
				// Continuing the example: if location 15 maps to computer 3, peripheral 7 gets the
				// user linked to computer 3.
				if(locationComputer.containsKey(peripheralLocation.get(id)))
				{
					User user = null;
					try
					{
						String sql= "SELECT user_object.* FROM user_objects " + 
									" JOIN user_object ON user_objects.user_object_id = user_object.user_object_id" +
									" WHERE object_type = ? AND object_id = ?";
						
						ps = DataSource.prepareStatementForExecuteQuery(sql);
						// object type 1: computer
						ps.setInt(1, ObjectConstants.TYPE_COMPUTER);
						ps.setInt(2, locationComputer.get(peripheralLocation.get(id)));
						
						rs = DataSource.executeQuery(ps);
						
						// If several users are linked to the computer, the last row read is kept.
						// With none, user stays null and -1 is passed, which deletes the
						// peripheral's link.
						while(rs.next())
							user = new User(rs);
					}
					catch (Throwable t)
					{
						jamfLog.error("Can't find User " + locationComputer.get(peripheralLocation.get(id)));
						continue;
					}
					finally
					{
						DataSource.closeResultSet(ps, rs);
					}
					
					// object type 8: peripheral
					updateUserForObject(ObjectConstants.TYPE_PERIPHERAL, id, (user==null)?-1:user.getID());
					
					continue;
				}
				
				LocationInformation location = null;
				
				try
				{
					String sql = "SELECT * FROM locations WHERE location_id = ?";
					ps = DataSource.prepareStatementForExecuteQuery(sql);
					ps.setInt(1, peripheralLocation.get(id));
					
					rs = DataSource.executeQuery(ps);
					
					while(rs.next())
						location = new LocationInformation(rs);
				}
				catch (Throwable t)
				{
					jamfLog.error("Can't find location " + peripheralLocation.get(id));
					continue;
				}
				finally
				{
					DataSource.closeResultSet(ps, rs);
				}
				
				// A missing location row or a blank username leaves the peripheral's existing link
				// unchanged.
				if(location == null || StringUtils.isBlank(location.getUsername()))
				{
					jamfLog.warn("No user to assign to peripheral " + id);
					continue;
				}
				
				User user = null;
				
				try
				{
					String sql  = "SELECT * FROM user_object WHERE username = ?";
					ps = DataSource.prepareStatementForExecuteQuery(sql);
					ps.setString(1, location.getUsername());
					
					rs = DataSource.executeQuery(ps);
					
					while(rs.next())
						user = new User(rs);
				}
				catch (Throwable t)
				{
					jamfLog.error("Can't find User " + location.getUsername());
					continue;
				}
				finally
				{
					DataSource.closeResultSet(ps, rs);
				}
				
				if(user != null)
				{
					updateUserForObject(ObjectConstants.TYPE_PERIPHERAL, id, user.getID());
					continue;
				}
				else
				{
					// This stays -1 only if the insert throws, and that case moves on to the next
					// peripheral before any link is written.
					int userId = -1;
					
					
					try
					{
						String sql = "INSERT INTO user_object (username, realname, email, phone, position, ldap_server_id) VALUES(?, ?, ?, ?, ?, ?)";
						// The new user is built from the location's own fields, and its generated
						// key becomes the peripheral's user id.
						ps = DataSource.prepareStatementForAutoID(sql);
						ps.setString(1, location.getUsername());
						ps.setString(2, location.getRealname());
						ps.setString(3, location.getEmail());
						ps.setString(4, location.getPhone());
						ps.setString(5, location.getPosition());
						ps.setInt(6, location.getLDAPServerID());
						
						userId = DataSource.executeInsertAndReturnAutoID(ps);
					}
					catch (Throwable t)
					{
						jamfLog.error("", t);
						continue;
					}
					finally
					{
						DataSource.closeStatement(ps);
					}
					
					updateUserForObject(ObjectConstants.TYPE_PERIPHERAL, id, userId);
					continue;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Leaves user_objects with exactly one row linking the object to userId, or with none when
	 * userId is -1. It first tries an update, and if that changes exactly one row it is done.
	 * Otherwise all rows for the object are deleted and one new row is inserted. For example, with
	 * no existing row the update returns 0, the delete removes nothing and the insert creates the
	 * link. Errors are logged, not thrown, so callers cannot tell whether the link was written.
	 */
	private static void updateUserForObject(int objectType, int objectId, int userId)
	{
		PreparedStatement ps = null;
		try
		{		
			if (userId == -1)
			{
				//if no user id was given then delete that row
				String STATEMENT_DELETE = "DELETE FROM user_objects WHERE object_type=? AND object_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
				ps.setInt(1, objectType);
				ps.setInt(2, objectId);
				DataSource.execute(ps);
			}
			else
			{
				String STATEMENT_UPDATE = "UPDATE user_objects SET user_object_id =? WHERE object_type=? AND object_id=?";
				
				ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
				ps.setInt(1, userId);
				ps.setInt(2, objectType);
				ps.setInt(3, objectId);
				
				int rows = DataSource.execute(ps);
				
				//if exactly one row was not affected then we will need to create a record
				if (rows != 1)
				{
					//first delete any existing records before we insert a new one
					String STATEMENT_DELETE = "DELETE FROM user_objects WHERE object_type=? AND object_id=?";
					ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
					ps.setInt(1, objectType);
					ps.setInt(2, objectId);
					DataSource.execute(ps);
					
					String STATEMENT_INSERT = "INSERT INTO user_objects (object_type, object_id, user_object_id) VALUES(?, ?, ?)";
					ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
					ps.setInt(1, objectType);
					ps.setInt(2, objectId);
					ps.setInt(3, userId);
					DataSource.execute(ps);
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
}
