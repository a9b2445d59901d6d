/*
 * Copies web-clip settings from mobile_device_management_framework_preferences into
 * self_service_web_clip. The inherited columnExists check picks one of two INSERT ... SELECT
 * statements, depending on whether the source table has prompt_users_to_update_mdm_profile. Either
 * way, an exception is logged and process returns false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateSelfServiceWebClip extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger(MigrateSelfServiceWebClip.class);

    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        try {
            // the prompt_users_to_update_mdm_profile column may or may not exist,
            // so both cases are handled.
            if (columnExists("mobile_device_management_framework_preferences", "prompt_users_to_update_mdm_profile")) {
                // All six values are copied here, and the INSERT and SELECT column lists must stay
                // in the same order because values map by position.
                final String STATEMENT_MIGRATE = "INSERT INTO self_service_web_clip (install_self_service_web_clip, require_users_to_log_in, show_install_all_button, prompt_users_to_update_mdm_profile, " +
                        "allow_external_app_updates, allow_internal_app_updates)" +
                        "(SELECT install_self_service_web_clip, require_users_to_log_in, show_install_all_button, prompt_users_to_update_mdm_profile, " +
                        "allow_external_app_updates, allow_internal_app_updates FROM mobile_device_management_framework_preferences)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                DataSource.execute(ps);
            } else  {
                // Only five values are copied here, so prompt_users_to_update_mdm_profile in
                // self_service_web_clip gets whatever the target table gives an omitted column.
                final String STATEMENT_MIGRATE = "INSERT INTO self_service_web_clip (install_self_service_web_clip, require_users_to_log_in, show_install_all_button, " +
                        "allow_external_app_updates, allow_internal_app_updates)" +
                        "(SELECT install_self_service_web_clip, require_users_to_log_in, show_install_all_button, " +
                        "allow_external_app_updates, allow_internal_app_updates FROM mobile_device_management_framework_preferences)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                DataSource.execute(ps);
            }

        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating self service (iOS) settings", e);
        } finally {
            DataSource.closeStatement(ps);

        }
        return succeeded;
    }
}
