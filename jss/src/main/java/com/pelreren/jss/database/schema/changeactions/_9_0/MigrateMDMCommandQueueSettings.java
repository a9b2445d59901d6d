/*
 * Carries the command queue monitor interval over to the settings helper. When the old column
 * still exists its value is read; otherwise the default of 300 is kept. The result is always
 * passed to MDMCommandQueueSettingsHelper. process always returns true, because a read failure is
 * only logged and the value held at that point is used.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MDMCommandQueueSettingsHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateMDMCommandQueueSettings extends DatabaseChangeAction{

    private static Logger jamfLog = Logger.getLogger(MigrateMDMCommandQueueSettings.class);

    @Override
    public boolean process(){

        // The default is used when the column is absent, the table is empty, or the read fails
        // before any row.
        int delay = 300;

        //let's try with the old..
        if(columnExists("mobile_device_management_framework_preferences", "command_queue_monitor_interval")){
            PreparedStatement ps = null;
            ResultSet rs = null;
            try{
                String SQL_STRING = "SELECT command_queue_monitor_interval FROM mobile_device_management_framework_preferences";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                rs = DataSource.executeQuery(ps);
                // With several rows the loop keeps the last row's value.
                while(rs.next()){
                    delay = rs.getInt("command_queue_monitor_interval");
                }
            }
            catch(Throwable t){
                jamfLog.error("Unable to migrate command_queue_monitor_interval. Using default of 300.", t);
            }
            finally{
                DataSource.closeResultSet(ps, rs);
            }
        }

        // Runs on every path, including after a caught read error.
        MDMCommandQueueSettingsHelper.setCommandQueueMonitorInterval(delay);

        return true;
    }
}
