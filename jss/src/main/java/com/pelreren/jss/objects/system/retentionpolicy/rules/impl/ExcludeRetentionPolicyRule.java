/*
 * Adds the IDs in one column of a table to the exclude list. It can limit this to rows where a
 * given column equals a given value, and can cap it with batchSize. Column and table default to
 * the policy table's key column and name, and results is returned untouched.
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

public class ExcludeRetentionPolicyRule extends RetentionPolicyRule {
    @Override
    protected Collection<Integer> apply(RetentionPolicy policy, RetentionPolicyTable table,
            Collection<Integer> results, Collection<Integer> exclude) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Object columnName = getArgument("column") == null ? table.getKeyColumnName() : getArgument("column");
            Object tableName = getArgument("table") == null ? table.getName() : getArgument("table");
            String sql = "SELECT " + columnName + " FROM " + tableName;
            // Both excludeColumn and excludeValue are needed; if either is missing, every row of
            // the table is read.
            if (getArgument("excludeColumn") != null && getArgument("excludeValue") != null) {
                sql += " WHERE " + getArgument("excludeColumn") + " = \"" + getArgument("excludeValue") + "\"";
            }

            if (getArgument("batchSize") != null) {
                // There is no paging here, unlike the excludeLast rule: only the first batchSize
                // rows are added.
                sql += " LIMIT " + getArgument("batchSize");
            }

            sql += ";";

            ps = DataSource.prepareStatementForExecute(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                // Duplicates are not checked; repeats change neither the service's removeAll nor
                // the NOT IN lists built from exclude.
                exclude.add(rs.getInt(1));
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
        return "exclude";
    }
}
