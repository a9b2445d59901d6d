/*
 * Renames three mobile device search fields and copies model version numbers into the denormalized
 * table. For each pair, it rewrites the old field name to the new one in smart-group criteria,
 * saved-search criteria, saved-search display fields and user preferences. It then runs one
 * correlated UPDATE for model_version_number. Any exception stops the remaining statements and
 * returns false.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version = "9.92", order = VersionActionOrder.AFTER_HELPERS)
public class MigrateMobileDeviceInventoryInfo extends DatabaseVersionAction {
    private static final Logger log = Logger.getLogger(MigrateMobileDeviceInventoryInfo.class);

    @Override
    public boolean process() {
        String smartSql = "UPDATE smart_mobile_device_group_criteria SET search_field = ? WHERE search_field = ?";
        String savedSql = "UPDATE saved_search_criteria SET search_field = ? WHERE search_field = ?";
        String displaySql = "UPDATE saved_search_display_fields SET field_name = ? WHERE field_name = ?";
        String preferencesSql = "UPDATE user_preferences SET key_pair_value = ? WHERE key_pair_value = ?";
        // The UPDATE is split across two variables and joined when it is prepared. It copies
        // model_version_number from the mobile_device_details row of each device's last report.
        String modelNumberSql = "UPDATE mobile_devices_denormalized  denorm  " +
                "SET denorm.model_version_number", modelNumberSql1 = " = (SELECT model_version_number FROM mobile_device_details  details WHERE denorm.last_report_id=details.report_id)";

        // In each pair, the first value is the new name bound to SET and the second is the old
        // name matched in WHERE. For example, rows with "Subscriber MCC" become "Current Carrier
        // Network".
        List<Pair<String, String>> criteria = new ArrayList<Pair<String, String>>();
        criteria.add(new Pair<String, String>("Current Carrier Network", "Subscriber MCC"));
        criteria.add(new Pair<String, String>("Home Carrier Network", "Subscriber MNC"));
        criteria.add(new Pair<String, String>("Apple TV Device ID", "Device ID"));

        PreparedStatement ps = null;
        try {
            for (Pair<String, String> next : criteria) {
                // Each pair runs the same four updates, preparing a fresh statement for each one.
                ps = DataSource.prepareStatementForExecute(smartSql);
                ps.setString(1, next.getFirst());
                ps.setString(2, next.getSecond());
                DataSource.execute(ps);

                ps = DataSource.prepareStatementForExecute(savedSql);
                ps.setString(1, next.getFirst());
                ps.setString(2, next.getSecond());
                DataSource.execute(ps);

                ps = DataSource.prepareStatementForExecute(displaySql);
                ps.setString(1, next.getFirst());
                ps.setString(2, next.getSecond());
                DataSource.execute(ps);

                ps = DataSource.prepareStatementForExecute(preferencesSql);
                ps.setString(1, next.getFirst());
                ps.setString(2, next.getSecond());
                DataSource.execute(ps);
            }

            ps = DataSource.prepareStatementForExecute(modelNumberSql+modelNumberSql1);
            DataSource.execute(ps);
        } catch (Exception e) {
            log.error("Unable to migrate mobile device inventory fields.", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
