/*
 * Copies is_device_multiuser from mobile_devices into mobile_devices_denormalized for each
 * denormalized row with a matching mobile_device_id. The inner join leaves rows without a match
 * unchanged, and the step's result is whatever DataSource.runQuery returns.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import org.apache.log4j.Logger;

/**
 * Updates is_device_multiuser field in mobile_devices_denormalized table
 */
public class MigrateMobileDevices extends DatabaseChangeAction {
    private static final Logger jamfLog = Logger.getLogger(MigrateMobileDevices.class);

    @Override
    public boolean process() {
        String sql = "UPDATE mobile_devices_denormalized AS mdd " +
                "INNER JOIN mobile_devices AS md ON mdd.mobile_device_id = md.mobile_device_id " +
                "SET mdd.is_device_multiuser = md.is_device_multiuser";
        return DataSource.runQuery(sql, jamfLog);
    }
}
