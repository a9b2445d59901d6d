/*
 * Sets secondary_auth_status_code to 202 on every cloud_distribution_point row whose
 * secondary_auth_enabled is 1, binding the two values to the placeholders in that order, and
 * returns runQuery's result.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import org.apache.log4j.Logger;

public class MigrateCloudDistributionPoint extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateCloudDistributionPoint.class);

    @Override
    public boolean process() {
        return DataSource.runQuery(
                "UPDATE cloud_distribution_point SET secondary_auth_status_code = ? WHERE secondary_auth_enabled = ?",
                jamfLog,
                202,
                1);
    }
}
