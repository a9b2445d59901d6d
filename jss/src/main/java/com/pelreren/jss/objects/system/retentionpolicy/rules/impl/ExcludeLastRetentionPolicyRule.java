/*
 * Collects the largest value of a column in each group of the groupBy argument and adds those
 * values to the exclude list. The column defaults to the table's key column and the table to the
 * policy table, and either can be overridden by argument. With batchSize set, groups are read page
 * by page through a bound OFFSET until a page comes back empty. Without it, one query reads every
 * group. results is returned as given.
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

public class ExcludeLastRetentionPolicyRule extends RetentionPolicyRule {
    @Override
    protected Collection<Integer> apply(RetentionPolicy policy, RetentionPolicyTable table,
            Collection<Integer> results, Collection<Integer> exclude) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Object columnName = getArgument("column") == null ? table.getKeyColumnName() : getArgument("column");
            Object tableName = getArgument("table") == null ? table.getName() : getArgument("table");
            // One row per distinct groupBy value. If rows 4 and 9 share a group and row 6 is alone
            // in another, the query yields 9 and 6.
            String sql = "SELECT MAX(" + columnName + ") FROM " + tableName + " GROUP BY " + getArgument("groupBy");

            if (getArgument("batchSize") != null) {
                // Ordering by the grouping column gives the pages a stable order, so successive
                // offsets walk through distinct groups.
                sql += " ORDER BY " + getArgument("groupBy") + " LIMIT " + getArgument("batchSize") + " OFFSET ?";
            }

            sql += ";";

            ps = DataSource.prepareStatementForExecute(sql);
            // The offset advances by the rows actually read. With batchSize 100 and 250 groups,
            // the offsets are 0, 100, 200 and 250; the last page returns nothing, and the loop
            // ends after four queries.
            int offset = 0;
            int fetched;
            do {
                if (getArgument("batchSize") != null) {
                    ps.setInt(1, offset);
                }
                // Running the statement again closes the previous page's result set.
                rs = DataSource.executeQuery(ps);

                fetched = 0;
                while (rs.next()) {
                    exclude.add(rs.getInt(1));
                    fetched++;
                }
                offset += fetched;
            } while (getArgument("batchSize") != null && fetched > 0);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw e;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // The collected IDs live in exclude; results comes back untouched.
        return results;
    }

    @Override
    public String getQualifier() {
        return "excludeLast";
    }
}
