/*
 * Rewrites smart group and saved search criteria so that every criterion with opening_paren=1 uses
 * 'and'. Before changing anything, it queues a startup recalculation for each computer group and
 * mobile device group that has such a criterion set to 'or'. Each of the five steps has its own
 * try block: a failure is logged and clears success, and the remaining steps still run.
 */
package com.pelreren.jss.database.schema.changeactions._9_0_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.server.initialization.InitializationRecalculationUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateCriteriaLogic extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateCriteriaLogic.class);

    @Override
    public boolean process() {
        boolean success = true;

        // These table names are concatenated into the UPDATE below. Saved searches get no
        // recalculation request, because only the two group tables are queried first.
        String[] tables = {"saved_search_criteria", "smart_computer_group_criteria", "smart_mobile_device_group_criteria"};

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = "select distinct computer_group_id from smart_computer_group_criteria where opening_paren=1 and and_or='or';";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                InitializationRecalculationUtil.requestComputerGroupRecalculationOnStartup(rs.getInt("computer_group_id"));
            }
        } catch (Throwable t) {
            jamfLog.error("Error selecting computer group IDs", t);
            success = false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        try {
            String sql = "select distinct mobile_device_group_id from smart_mobile_device_group_criteria where opening_paren=1 and and_or='or';";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                InitializationRecalculationUtil.requestMobileDeviceGroupRecalculationOnStartup(rs.getInt("mobile_device_group_id"));
            }
        } catch (Throwable t) {
            jamfLog.error("Error selecting mobile device group IDs", t);
            success = false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // This loop runs after both queries because, once and_or is rewritten, the 'or' rows the
        // queries look for no longer exist. Every opening_paren=1 row is set to 'and', whatever
        // its current value.
        for (String table : tables) {
            try {
                String quashOrs = "UPDATE " + table + " SET and_or=? WHERE opening_paren=?";
                ps = DataSource.prepareStatementForExecute(quashOrs);
                ps.setString(1, "and");
                ps.setInt(2, 1);
                DataSource.execute(ps);
            } catch (Throwable t) {
                jamfLog.error("Error fixing invalid 'or'", t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        return success;
    }
}
