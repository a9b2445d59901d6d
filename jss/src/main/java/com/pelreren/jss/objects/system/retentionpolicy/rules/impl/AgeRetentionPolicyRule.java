/*
 * Selects IDs of rows whose date column, read as epoch milliseconds, falls before now minus the
 * policy's age, and appends them to results without removing anything already there. Known
 * exclusions are pushed into the query. Optional filters narrow by the policy's qualifier, by a
 * qualifierColumn/qualifier argument pair, and by a row limit. The statement and result set are
 * closed in every case, and SQL errors are logged and rethrown.
 */
package com.pelreren.jss.objects.system.retentionpolicy.rules.impl;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class AgeRetentionPolicyRule extends RetentionPolicyRule {

    @Override
    protected Collection<Integer> apply(RetentionPolicy policy, RetentionPolicyTable table,
            Collection<Integer> results, Collection<Integer> exclude) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT " + table.getKeyColumnName() + " FROM " + table.getName() + " WHERE "
                    + table.getDateColumnName() + " < UNIX_TIMESTAMP(DATE_SUB(NOW(), INTERVAL " + policy.getAge() + " "
                    + policy.getAgeUnit() + ")) * 1000";

            // Filtering here keeps excluded IDs out of a LIMIT-ed batch, so batch slots are not
            // used up by rows the service would drop afterwards.
            if (!exclude.isEmpty()) {
                sql += " AND " + table.getKeyColumnName() + " NOT IN (" + toCommaDelimitedList(exclude) + ")";
            }
            if (!policy.getQualifier().isEmpty() && !table.getQualifierColumnName().isEmpty()) {
                sql += " AND " + table.getQualifierColumnName() + "=\"" + policy.getQualifier() + "\"";
            }
            // Both arguments must be present; with only one, no extra filter is added.
            if (getArgument("qualifierColumn") != null && (getArgument("qualifier") != null)) {
                sql += " AND " + getArgument("qualifierColumn") + " = \"" + getArgument("qualifier") + "\"";
            }

            if (getArgument("batchSize") != null) {
                sql += " LIMIT " + getArgument("batchSize");
            }

            sql += ";";

            ps = DataSource.prepareStatementForExecute(sql);
            rs = DataSource.executeQuery(ps);

            // Column 1 is the key column. IDs are added even if results already holds them.
            while (rs.next()) {
                results.add(rs.getInt(1));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw e;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return results;
    }

    @Override
    public String getQualifier() {
        return "age";
    }
}
