/*
 * Deletes deployment-target rows of target type 53 whose target_id has no matching user_object
 * row, across eleven deployment tables. process walks the tables in a fixed order through
 * cleanTable, stopping at the first table whose delete throws. cleanTable builds one DELETE per
 * table, logs how many rows it removed, and closes its statement.
 */
package com.pelreren.jss.database.schema.changeactions._9_7_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version="9.73")
public class RemoveOrphanedUserTargets extends DatabaseVersionAction {
	
	private static final Logger logger = Logger.getLogger(RemoveOrphanedUserTargets.class);
	
	@Override
	public boolean process() {
		// Java passes this reference by value, so cleanTable's assignment to its parameter never
		// changes this null.
		PreparedStatement ps = null;
		
		// Each table is checked before moving on; a false here skips every table after it.
		if(!cleanTable(ps, "ibook_deployment"))
			return false;
		
		if(!cleanTable(ps, "policy_deployment"))
			return false;
		
		if(!cleanTable(ps, "restricted_software_deployment"))
			return false;
		
		if(!cleanTable(ps, "mobile_device_app_deployment"))
			return false;
		
		if(!cleanTable(ps, "mac_app_deployment"))
			return false;
		
		if(!cleanTable(ps, "mobile_device_configuration_profile_deployment"))
			return false;
		
		if(!cleanTable(ps, "os_x_configuration_profile_deployment"))
			return false;
		
		if(!cleanTable(ps, "managed_preference_profile_deployment"))
			return false;
		
		if(!cleanTable(ps, "message_deployment"))
			return false;
		
		if(!cleanTable(ps, "vpp_assignment_deployment"))
			return false;
		
		if(!cleanTable(ps, "vpp_invitation_deployment"))
			return false;
		
		return true;
	}
	
	// Deletes user targets (target_type 53) whose user no longer exists
	private boolean cleanTable(PreparedStatement ps, String tbl){
		try{
			// For "message_deployment" this builds "DELETE FROM message_deployment WHERE
			// message_deployment.target_type = '53' AND NOT EXISTS (SELECT * FROM user_object
			// WHERE user_object.user_object_id = message_deployment.target_id)".
			String deleteSQL = 
				"DELETE FROM " + tbl + 
				" WHERE " + tbl + ".target_type = '" + 53  + "'" +
				" AND NOT EXISTS" +
				" (SELECT * FROM user_object" +
				" WHERE user_object.user_object_id = " + tbl + ".target_id)";
			
			ps = DataSource.prepareStatementForExecute(deleteSQL);
			
			// The count returned by DataSource.execute is logged so each table's result is
			// traceable.
			int numOrphansRemoved = DataSource.execute(ps);
			
			logger.info("Removed " + numOrphansRemoved + " orphans from " + tbl);
		} catch (Exception e){
			logger.error("Unable to remove orphans from " + tbl, e);
			// Returning false here makes process stop without touching the remaining tables.
			return false;
		} finally{
			DataSource.closeStatement(ps);
		}
		
		return true;
	}
}
