/*
 * Upgrade step that replaces size values containing N/A with the string 0 in the applications
 * table and logs how many rows changed. The LIKE pattern wraps N/A in wildcards, so any size text
 * containing it anywhere is replaced as a whole.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.62")
public class CleanseApplicationSizeField extends DatabaseVersionAction{
	private static final Logger jamfLog = Logger.getLogger(CleanseApplicationSizeField.class);
	
	@Override
	public boolean process() {
		jamfLog.warn("Entered CleanseApplicationSizeField upgrade step. The purpose of this upgrade step is to replace all 'N/A' values with '0' in the size field of the applications table.");
		PreparedStatement ps = null;
		// Stays 0 if the update throws, so the final log line then reports zero updated values.
		int updateCount = 0;
		try{
			ps = DataSource.prepareStatementForExecute("UPDATE applications SET size=? WHERE size LIKE ?");
			ps.setString(1,"0");
			ps.setString(2,"%N/A%");
			updateCount = ps.executeUpdate();
		}catch(Exception e){
			jamfLog.error("CleanseApplicationSizeField: Error while converting 'N/A' to '0' in table: applications and field: size.", e);
		}finally{
			DataSource.closeStatement(ps);
		}
		jamfLog.warn("CleanseApplicationSizeField: "+updateCount+" values were updated.");
		// Returns true even when the update failed; the error is only logged.
		return true;
	}
}
