/*
 * Version 9.62 upgrade step that sets user_group_membership_map_group_to_field_in_user_rcrsv_lkups
 * to 1 for each LDAP server whose username mapping is sAMAccountName. Only an SQLException is
 * caught, which makes the result false; any other exception propagates out of process.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

@VersionChange(version = "9.62")
public class UpdateAdRecursiveLookup extends DatabaseVersionAction{
	Logger jamfLog = Logger.getLogger(UpdateAdRecursiveLookup.class);

	@Override
	public boolean process() {
		boolean success = true;
		PreparedStatement ps = null;
		try{
			// Servers that map usernames to a different attribute are not changed.
			ps = DataSource.prepareStatementForExecute("update ldap_servers set user_group_membership_map_group_to_field_in_user_rcrsv_lkups = 1 where user_object_map_username_to='sAMAccountName'");
			DataSource.execute(ps);
		}catch(SQLException e){
			jamfLog.error("Error updating user_group_membership_map_group_to_field_in_user_rcrsv_lkups", e);
			success = false;
		}finally{
			DataSource.closeStatement(ps);
		}
		return success;
	}
}
