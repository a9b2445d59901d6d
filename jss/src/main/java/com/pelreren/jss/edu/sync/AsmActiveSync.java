/*
 * Value object for one active sync of an ASM instance, holding its row id, the instance id and a
 * scheduled or manual sync type, built either from a database row or from values.
 */
package com.pelreren.jss.edu.sync;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AsmActiveSync {
    private int syncId;
    private int asmId;
    private AsmSyncType syncType = AsmSyncType.Scheduled;


    public AsmActiveSync(ResultSet rs) throws SQLException {
        this.syncId = rs.getInt("sync_id");
        this.asmId = rs.getInt("instance_id");
        this.syncType = AsmSyncType.fromValue(rs.getInt("sync_type"));
    }

    /**
     * syncId stays 0 until the repository copies in the generated key after insert.
     */
    public AsmActiveSync(int asmId, AsmSyncType syncType) {
        this.asmId = asmId;
        this.syncType = syncType;
    }

    public void setSyncId(int syncId) {
        this.syncId = syncId;
    }

    public int getSyncId() {
        return syncId;
    }

    public int getAsmId() {
        return asmId;
    }

    public void setAsmId(int asmId) {
        this.asmId = asmId;
    }

    public AsmSyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(AsmSyncType syncType) {
        this.syncType = syncType;
    }
}
