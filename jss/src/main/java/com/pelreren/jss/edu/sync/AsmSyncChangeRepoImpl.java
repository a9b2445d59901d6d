/*
 * Queues sync change requests in the apple_school_manager_sync_change_requests table through one
 * lazily created shared instance. Adding a request inserts the instance id and the numeric sync
 * type, then copies the generated key into the object. Listing returns every row, and clearing
 * deletes one request by that key or truncates the whole table.
 */
package com.pelreren.jss.edu.sync;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class AsmSyncChangeRepoImpl implements AsmSyncChangeRepo {

    private static final Logger jamfLog = Logger.getLogger(AsmSyncChangeRepoImpl.class);


    private static final String CREATE_SQL = "INSERT INTO apple_school_manager_sync_change_requests (instance_id, sync_type) VALUES (?,?)";
    private static final String SELECT_ALL_SQL = "SELECT * FROM apple_school_manager_sync_change_requests";
    private static final String DELETE_SQL = "DELETE FROM apple_school_manager_sync_change_requests WHERE sync_id = ?";
    private static final String TRUNCATE_SQL = "TRUNCATE apple_school_manager_sync_change_requests";

    private static AsmSyncChangeRepoImpl instance = null;

    public static AsmSyncChangeRepo getInstance() {
        if (instance == null) {
            instance = new AsmSyncChangeRepoImpl();
        }

        return instance;
    }

    private AsmSyncChangeRepoImpl() {
    }

    public boolean addAsmSyncChangeForAsm(final AsmSyncChange asmSyncChange) {
        return DataSource.runInsert(CREATE_SQL, jamfLog, new Function<Integer, Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable Integer input) {
                // The key is copied only when one is returned, because clearAsmSyncChanges deletes
                // by it.
                if (input != null) {
                    asmSyncChange.setSyncId(input);
                }
                return null;
            }
        }, asmSyncChange.getAsmId(), asmSyncChange.getAsmSyncType().toValue());
    }


    public List<AsmSyncChange> getAsmSyncChanges() {
        return DataSource.runSelect(SELECT_ALL_SQL, jamfLog, new RsFunction<List<AsmSyncChange>>() {
            @Override
            public List<AsmSyncChange> apply(ResultSet rs) throws SQLException {
                // Unlike the active sync map, this list keeps every request, including several for
                // one instance, in the order the rows arrive; a null result set gives an empty
                // list.
                List<AsmSyncChange> result = new ArrayList<AsmSyncChange>();

                if (rs != null) {
                    while (rs.next()) {
                        result.add(new AsmSyncChange(rs));
                    }
                }

                return result;
            }
        });
    }

    /**
     * Deletes the single row with this request's sync_id, leaving any other requests for the same
     * instance queued.
     */
    public boolean clearAsmSyncChanges(AsmSyncChange asmSyncChange) {
        return DataSource.runQuery(DELETE_SQL, jamfLog, asmSyncChange.getSyncId());
    }

    public boolean clearAll() {
        return DataSource.runQuery(TRUNCATE_SQL, jamfLog);
    }
}
