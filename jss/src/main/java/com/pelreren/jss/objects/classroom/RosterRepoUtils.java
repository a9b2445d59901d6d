/*
 * Shared helpers for the roster repositories. selectNotIn finds which stored identifiers of a dep
 * are absent from a kept set. deleteInBatch runs one statement per identifier through a single
 * PreparedStatement, sent in JDBC batches.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class RosterRepoUtils {

    private static RosterRepoUtils instance = new RosterRepoUtils();

    private RosterRepoUtils() {
    }

    public static RosterRepoUtils getInstance() {
        return instance;
    }

    public void deleteInBatch(String sql, Logger log, Set<String> ids, String... moreParams) {
        if (ids != null && !ids.isEmpty()) {
            final PreparedStatement ps = DataSource.prepareStatementForExecute(sql);
            try {
                int count = 0;
                for (String id : ids) {
                    // Puts the id in front of the extra parameters so it fills the first
                    // placeholder. For example, moreParams {"7"} binds (id, "7") to
                    // unique_identifier = ? AND dep_id = ?.
                    DataSource.setParams(ps, (String[]) ArrayUtils.add(moreParams, 0, id));
                    ps.addBatch();
                    count++;

                    // A batch is sent once it holds 1001 rows, so 2500 ids go out as 1001, 1001,
                    // then 498 in the final flush.
                    if (count > 1000) {
                        ps.executeBatch();
                        ps.clearBatch();
                        count = 0;
                    }
                }

                if (count > 0) {
                    ps.executeBatch();
                }
            } catch (SQLException ex) {
                // The error is logged and not rethrown, so batches after the failing one are not
                // sent and the caller gets no signal.
                log.error(ex.getMessage(), ex);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
    }

    /**
     * Binds only depId, so selectAllIds must have exactly one placeholder, and notIn must be
     * non-null whenever rows come back.
     */
    public Set<String> selectNotIn(String selectAllIds, Logger log, String columnName, int depId, Set<String> notIn) {
        return DataSource.runSelect(selectAllIds, log, new RsFunction<Set<String>>() {
            @Override
            public Set<String> apply(ResultSet rs) throws SQLException {
                HashSet<String> ids = new HashSet<>();
                while (rs.next()) {
                    String id = rs.getString(columnName);
                    if (!notIn.contains(id)) {
                        ids.add(id);
                    }
                }

                return ids;
            }
        }, depId);
    }
}
