/*
 * Moves the per-OS MDM access rights values into a new row of
 * mobile_device_management_access_rights. It reads the first row of
 * mobile_device_management_framework_preferences. For each of the four values it uses the matching
 * column only if columnExists reports it, and keeps the built-in default otherwise. The four
 * values are then inserted as one row. Any exception, in the read or the insert, makes process
 * return false. An exception during the read also skips the insert.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateMDMEnrollment extends DatabaseChangeAction{
    private static Logger jamfLog = Logger.getLogger(MigrateMDMEnrollment.class);

    @Override
    public boolean process(){
        
        boolean succeeded = true;
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        try{
        
            // These are the values inserted when the preferences table has no row or the column
            // for that version is missing.
            int iOS4AccessRights = 2047;
            int iOS5AccessRights = 8191;
            int iOS6AccessRights = 8191;
            int iOS7AccessRights = 8191;
                                    
                String STATEMENT_SELECT_PREFERENCES="SELECT * FROM " +
                                      "mobile_device_management_framework_preferences ";
                
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_PREFERENCES);
                rs = DataSource.executeQuery(ps);
                // Only the first row is read; if there is none, all four defaults are inserted.
                if (rs.next())
                {
                    // The column checks run against the schema, not the result set, so a getInt on
                    // a missing column is never attempted.
                    if (columnExists("mobile_device_management_framework_preferences", "mdm_access_rights_ios4"))
                    {
                        iOS4AccessRights = rs.getInt("mdm_access_rights_ios4");
                    }
                    else if (columnExists("mobile_device_management_framework_preferences", "mdm_access_rights"))
                    {
                        iOS4AccessRights = rs.getInt("mdm_access_rights");
                    }
                    
                    if (columnExists("mobile_device_management_framework_preferences", "mdm_access_rights_ios5"))
                    {
                        iOS5AccessRights = rs.getInt("mdm_access_rights_ios5");
                    }
                    
                    if (columnExists("mobile_device_management_framework_preferences", "mdm_access_rights_ios6"))
                    {
                        iOS6AccessRights = rs.getInt("mdm_access_rights_ios6");
                    }
                    
                    if (columnExists("mobile_device_management_framework_preferences", "mdm_access_rights_ios7"))
                    {
                        iOS7AccessRights = rs.getInt("mdm_access_rights_ios7");
                    }
                }

            // Closes the query before ps and rs are reassigned to the insert statement.
            DataSource.closeResultSet(ps, rs);
            
            // The four parameters bind in the same order as the listed columns: ios4, ios5, ios6,
            // ios7.
            String STATEMENT_MIGRATE = "INSERT INTO mobile_device_management_access_rights " +
                                                  "(ios4_access_rights, ios5_access_rights, " +
                                                  "ios6_access_rights, ios7_access_rights)" +
                                                  "VALUES (?,?,?, ?)";                                                                                           
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setInt(1, iOS4AccessRights);
            ps.setInt(2, iOS5AccessRights);
            ps.setInt(3, iOS6AccessRights);
            ps.setInt(4, iOS7AccessRights);
            DataSource.execute(ps);
        }catch(Exception e){
            succeeded = false;
            jamfLog.error("Error migrating mdm enrollment settings", e);

        }finally{
            DataSource.closeResultSet(ps, rs);
        }
        return succeeded;                                                          
    }
}
