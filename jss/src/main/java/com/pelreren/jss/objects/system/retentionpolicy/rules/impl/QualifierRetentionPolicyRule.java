/*
 * Selects IDs whose qualifierColumn equals the qualifier argument and merges them into results.
 * The rule at step 0 adds them; rules at later steps keep only the intersection, so each one
 * narrows the set. When results is non-empty, the query itself is limited to those IDs. Column and
 * table default to the table's key column and name.
 */
package com.pelreren.jss.objects.system.retentionpolicy.rules.impl;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QualifierRetentionPolicyRule extends RetentionPolicyRule {
    @Override
    protected Collection<Integer> apply(RetentionPolicy policy, RetentionPolicyTable table,
            Collection<Integer> results, Collection<Integer> exclude) throws SQLException {

        // Kept apart from results so the merge below can choose between adding and intersecting
        // after the query.
        List<Integer> result = new ArrayList<Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Object columnName = getArgument("column") == null ? table.getKeyColumnName() : getArgument("column");
            Object tableName = getArgument("table") == null ? table.getName() : getArgument("table");
            String sql = "SELECT " + columnName + " FROM " + tableName + " WHERE " + getArgument("qualifierColumn") + "=\""
                    + getArgument("qualifier") + "\"";

            // if earlier rules already produced results, restrict the search to them
            if (results.size() > 0) {
                // The IN list uses the table's key column even when a column argument overrides
                // the selected column.
                sql += " AND " + table.getKeyColumnName() + " IN (" + toCommaDelimitedList(results) + ");";
            }

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw e;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // if this is the first qualifier, then add all IDs in the search result
        if (isFirst()) {
            // Example: step 0 finds {1, 2, 3}, so results becomes {1, 2, 3}.
            results.addAll(result);
        }
        // but if this is not the first qualifier, keep only intersection of all results
        else {
            // Continuing the example, a step 1 rule whose query, limited to those IDs, finds {2,
            // 3} leaves results as {2, 3}. An empty results stays empty whatever this query found.
            results.retainAll(result);
        }

        return results;
    }

    @Override
    public String getQualifier() {
        return "qualifier";
    }
}
