/*
 * Stores active ASM syncs in the apple_school_manager_active_syncs table through the DataSource
 * helpers, with one lazily created shared instance for all callers. Inserts write the instance id
 * and the numeric sync type and copy the generated key back into the object passed in. Deletes
 * select the row by that key, and reads return every row keyed by instance id.
 */
package com.pelreren.jss.edu.sync;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class AsmActiveSyncRepoImpl implements AsmActiveSyncRepo {
    private static final Logger jamfLog = Logger.getLogger(AsmActiveSyncRepoImpl.class);


    private static final String SELECT_ALL_SQL = "SELECT * FROM apple_school_manager_active_syncs";
    private static final String DELETE_SQL = "DELETE FROM apple_school_manager_active_syncs WHERE sync_id = ?";
    private static final String CREATE_SQL = "INSERT INTO apple_school_manager_active_syncs (instance_id, sync_type) VALUES (?,?)";
    private static final String TRUNCATE_SQL = "TRUNCATE apple_school_manager_active_syncs";

    private static AsmActiveSyncRepoImpl instance = null;

    public static AsmActiveSyncRepo getInstance() {
        if (instance == null) {
            instance = new AsmActiveSyncRepoImpl();
        }

        return instance;
    }

    private AsmActiveSyncRepoImpl() {
    }

    public boolean addAsmActiveSync(final AsmActiveSync asmActiveSync) {
        return DataSource.runInsert(CREATE_SQL, jamfLog, new Function<Integer, Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable Integer input) {
                // The generated key is copied only when the insert returns one; otherwise the
                // object keeps its earlier syncId, which deleteAsmActiveSync later uses.
                if (input != null) {
                    asmActiveSync.setSyncId(input);
                }
                return null;
            }
        }, asmActiveSync.getAsmId(), asmActiveSync.getSyncType().toValue());

    }

    public Map<Integer, AsmActiveSync> getAsmActiveSync() {
        return DataSource.runSelect(SELECT_ALL_SQL, jamfLog, new RsFunction<Map<Integer, AsmActiveSync>>() {
            @Override
            public Map<Integer, AsmActiveSync> apply(ResultSet rs) throws SQLException {
                // The map is keyed by instance id, so when two rows share an instance only the
                // last one read is kept; a null result set gives an empty map.
                Map<Integer, AsmActiveSync> syncs = new HashMap<Integer, AsmActiveSync>();

                if (rs != null) {
                    while (rs.next()) {
                        AsmActiveSync activeSync = new AsmActiveSync(rs);
                        syncs.put(activeSync.getAsmId(), activeSync);
                    }
                }

                return syncs;
            }
        });
    }

    public boolean deleteAsmActiveSync(AsmActiveSync asmActiveSync) {
        // Removes only the row whose sync_id matches, so the object must carry the id set on
        // insert or read back from the table.
        return DataSource.runQuery(DELETE_SQL, jamfLog, asmActiveSync.getSyncId());
    }

    public boolean clearAll() {
        return DataSource.runQuery(TRUNCATE_SQL, jamfLog);
    }
}
