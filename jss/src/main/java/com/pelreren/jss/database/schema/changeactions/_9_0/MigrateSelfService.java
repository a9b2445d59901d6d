/*
 * Moves four self-service settings from management_framework_preferences into the self_service
 * table with one INSERT ... SELECT. A thrown exception is logged and yields false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateSelfService extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger(MigrateSelfService.class);

    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        try {
            // Each self_service_-prefixed source column fills, by position, the target column
            // without that prefix. One row is inserted per source row, so an empty source table
            // leaves self_service unchanged and still returns true.
            final String STATEMENT_MIGRATE = "INSERT INTO self_service (user_login_level, users_authenticate, install_automatically, install_location)" +
                    "(SELECT self_service_user_login_level, self_service_users_authenticate, self_service_install_automatically, self_service_install_location " +
                    "FROM management_framework_preferences)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating self service settings", e);
        } finally {
            DataSource.closeStatement(ps);

        }
        return succeeded;
    }
}
