/*
 * Reads and writes retention policies, their tables, their ordered rules and the global retention
 * settings with plain SQL through DataSource. Each query method follows one pattern: prepare,
 * execute, copy the rows, log any exception, close in finally, and return whatever was built. A
 * failure therefore shows up as an empty list, null, false or hour 0 rather than an exception.
 * getRetentionPolicies and getRetentionPolicyByQualifier return policies with tables and rules
 * attached by running follow-up queries per policy, whereas read(int) returns only the policy row.
 * addNewRetentionPolicy inserts a policy with its tables and rules only when no policy with its
 * qualifier exists yet.
 */
package com.pelreren.jss.objects.retentionpolicy;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicyThreadHelper;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RetentionPolicyHelper extends CRUDHelper<RetentionPolicy> {

    private static final Logger jamfLog = Logger.getLogger(RetentionPolicyHelper.class);

    public RetentionPolicyHelper() {
        super(new RetentionPolicy());
    }

    public RetentionPolicyHelper(RetentionPolicy object) {
        super(object);
    }

    public static List<RetentionPolicy> getRetentionPolicies() {
        List<RetentionPolicy> policies = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM retention_policies");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                RetentionPolicy policy = new RetentionPolicy(rs);
                policies.add(policy);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up RetentionPolicies: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Tables and rules are loaded after the policy result set is closed, at two more queries
        // per policy. If reading fails part way through, the policies read so far are still
        // returned and filled in.
        for (RetentionPolicy policy : policies) {
            policy.setTables(getTablesByRetentionPolicyID(policy.getID()));
            policy.setRules(getRulesByRetentionPolicyID(policy.getID()));
        }

        return policies;
    }

    public static RetentionPolicy getRetentionPolicyByQualifier(String qualifier) {
        RetentionPolicy policy = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM retention_policies WHERE qualifier=?");
            ps.setString(1, qualifier);
            rs = DataSource.executeQuery(ps);
            // If several rows share the qualifier, the last one wins. Null means there was no
            // match or a query error occurred.
            while (rs.next()) {
                policy = new RetentionPolicy(rs);
                policy.setTables(getTablesByRetentionPolicyID(policy.getID()));
                policy.setRules(getRulesByRetentionPolicyID(policy.getID()));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return policy;
    }

    public static List<RetentionPolicyTable> getTablesByRetentionPolicyID(int id) {
        List<RetentionPolicyTable> tables = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM retention_policy_tables WHERE retention_policy_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                tables.add(new RetentionPolicyTable(rs));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up RetentionPolicyTables: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return tables;
    }

    public static List<RetentionPolicyRuleDescriptor> getRulesByRetentionPolicyID(int id) {
        List<RetentionPolicyRuleDescriptor> rules = new LinkedList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // ORDER BY sequence fixes the rule order, and the LinkedList keeps it.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM retention_policy_rules WHERE retention_policy_id=? ORDER BY sequence");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                String qualifier = rs.getString("qualifier");
                String arguments = rs.getString("arguments");
                Map<String, Object> args = new HashMap<>();

                // Arguments are stored as comma-separated key=value pairs, where a backslash
                // escapes a comma. For example, "path=a\,b,days=30" splits into "path=a\,b" and
                // "days=30", giving path="a,b" and days="30" once backslashes are removed. A pair
                // whose value holds another = splits into three parts and is dropped, and an empty
                // string yields an empty map. All values are kept as strings.
                for (String argument : arguments.split("(?<!\\\\),")) {
                    String[] argumentParts = argument.split("=");
                    if(argumentParts.length == 2) {
                        args.put(argumentParts[0], argumentParts[1].replaceAll("\\\\", ""));
                    }
                }

                rules.add(new RetentionPolicyRuleDescriptor(qualifier, args));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up RetentionPolicyRules: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return rules;
    }

    public static int getExecuteHourOfDay() {
        int hourOfDay = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT hour_of_day FROM retention_policy_settings");
            rs = DataSource.executeQuery(ps);
            // With several settings rows, the last one read wins. No row or an error leaves 0.
            while (rs.next()) {
                hourOfDay = rs.getInt(1);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up RetentionPolicy settings: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // An out-of-range stored value falls back to midnight, e.g. 25 becomes 0, so callers
        // always get an hour from 0 to 23.
        if (hourOfDay < 0 || hourOfDay > 23) {
            hourOfDay = 0;
        }

        return hourOfDay;
    }

    public static boolean isOptimizeEnabled() {
        boolean enabled = false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT optimize_tables FROM retention_policy_settings");
            rs = DataSource.executeQuery(ps);
            // The last row wins. No row or an error reports false.
            while (rs.next()) {
                enabled = rs.getBoolean(1);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up RetentionPolicy settings: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return enabled;
    }

    public static boolean isAnalyzeEnabled() {
        boolean enabled = false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT analyze_tables FROM retention_policy_settings");
            rs = DataSource.executeQuery(ps);
            // The same last-row rule applies: no row or an error reports false.
            while (rs.next()) {
                enabled = rs.getBoolean(1);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up RetentionPolicy settings: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return enabled;
    }

    public static String getStorageEngine(RetentionPolicyTable table) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // SHOW TABLE STATUS lists every table in the current MySQL database. The loop compares
            // each Name to the table's name with case-sensitive equals.
            ps = DataSource.prepareStatementForExecuteQuery("SHOW TABLE STATUS;");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                if(rs.getString("Name").equals(table.getName())) {
                    // Returning from inside try still runs the finally block, so the result set is
                    // closed. Null means no matching table or a SQL error.
                    return rs.getString("Engine");
                }
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    @Override
    protected boolean create(RetentionPolicy policy) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO retention_policies () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            policy.setID(DataSource.executeInsertAndReturnAutoID(ps));
            update(policy);
        } catch (Exception e) {
            jamfLog.error("Error inserting RetentionPolicy:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // A failed insert is logged and returns false above.
        return true;
    }

    @Override
    protected RetentionPolicy read(int id) {
        RetentionPolicy policy = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM retention_policies WHERE retention_policy_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the policy row is read here; tables and rules are not loaded. Null means no row
            // or an error.
            if (rs.next()) {
                policy = new RetentionPolicy(rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error reading RetentionPolicy:", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return policy;
    }

    @Override
    protected boolean update(RetentionPolicy policy) {
        PreparedStatement ps = null;

        try {
            // The qualifier is not part of the update, so it keeps its inserted value.
            String STATEMENT_UPDATE = "UPDATE retention_policies SET display_name=?, retention_period=?, retention_period_unit=? WHERE retention_policy_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, policy.getName());
            ps.setInt(2, policy.getAge());
            // A null unit is stored as an empty string, which the ResultSet constructor reads back
            // as a null unit.
            ps.setString(3, (policy.getAgeUnit() == null) ? "" : policy.getAgeUnit().toString());
            ps.setInt(4, policy.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error updating RetentionPolicy:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // A failed statement returns false above, so the &= success checks in the HTML response
        // see a failed save.
        return true;
    }

    @Override
    protected boolean delete(RetentionPolicy policy) {
        PreparedStatement ps = null;

        try {
            // Removes only the retention_policies row. Table and rule rows keyed by this ID are
            // not touched here.
            String STATEMENT_UPDATE = "DELETE FROM retention_policies WHERE retention_policy_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, policy.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error deleting RetentionPolicy:", e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
        RetentionPolicyThreadHelper.getInstance().update();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Produces a single count row with an empty metric type, i.e. the number of retention
        // policies.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM retention_policies");
    }


    public void addNewRetentionPolicy(RetentionPolicy policy) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Holds the existing policy's ID when the qualifier is already present.
        Integer eventLogPolicyId = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT retention_policy_id FROM retention_policies WHERE qualifier = ?;");
            ps.setString(1, policy.getQualifier());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                eventLogPolicyId = rs.getInt(1);
            }
        } catch (Exception e) {
            jamfLog.error("Error reading RetentionPolicy:", e);
            // A failed lookup returns without inserting, so no second policy is added while
            // presence is unknown.
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // An existing qualifier means the policy is already installed. It is left unchanged,
        // including its period, tables and rules.
        if (eventLogPolicyId != null) {
            return;
        }

        try {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO retention_policies (display_name, qualifier, retention_period, retention_period_unit) VALUES (?, ?, ?, ?)");
            ps.setString(1, policy.getName());
            ps.setString(2, policy.getQualifier());
            ps.setInt(3, policy.getAge());
            ps.setString(4, (policy.getAgeUnit() == null) ? "" : policy.getAgeUnit().toString());
            // The generated ID is set on the policy before the child inserts, which key their rows
            // to it.
            policy.setID(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception e) {
            jamfLog.error("Error inserting RetentionPolicy:", e);
            return;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Tables and rules are inserted one statement each. The first failure returns, leaving the
        // policy and the rows already inserted in place.
        for (RetentionPolicyTable table : policy.getTables()) {
            try {
                ps = DataSource.prepareStatementForExecute("INSERT INTO retention_policy_tables (retention_policy_id, table_name, key_column_name, date_column_name, parent_table_id, qualifier_column_name) VALUES (?, ?, ?, ?, ?, ?)");
                ps.setInt(1, policy.getID());
                ps.setString(2, table.getName());
                ps.setString(3, table.getKeyColumnName());
                ps.setString(4, table.getDateColumnName());
                ps.setInt(5, table.getParentTableID());
                ps.setString(6, table.getQualifierColumnName());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error inserting RetentionPolicyTable:", e);
                return;
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        for (RetentionPolicyRuleDescriptor rule : policy.getRules()) {
            String argumentsString = "";
            // Joins the arguments into the key=value list that getRulesByRetentionPolicyID parses.
            // Values are written as their string form without escaping, e.g. {days=30} gives
            // "days=30", and the pairs follow the map's key order.
            for (String key : rule.getArguments().keySet()) {
                argumentsString += key + "=" + rule.getArguments().get(key) + ",";
            }

            // Strips the trailing comma. An empty map leaves an empty string.
            if (argumentsString.endsWith(",")) {
                argumentsString = argumentsString.substring(0, argumentsString.length() - 1);
            }

            try {
                ps = DataSource.prepareStatementForExecute("INSERT INTO retention_policy_rules (retention_policy_id, sequence, qualifier, arguments) VALUES (?, ?, ?, ?)");
                ps.setInt(1, policy.getID());
                // Every rule inserted here gets sequence 1.
                ps.setInt(2, 1);
                ps.setString(3, rule.getQualifier());
                ps.setString(4, argumentsString);
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error inserting RetentionPolicyRuleDescriptor:", e);
                return;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
    }
}
