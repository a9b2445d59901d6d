/*
 * Value object for one queued sync change request, holding the row id, the ASM instance id it
 * targets and the sync type, read from a database row or built from values before insert.
 */
package com.pelreren.jss.edu.sync;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AsmSyncChange {
    private int syncId;
    private int asmId;
    private AsmSyncType asmSyncType;


    public AsmSyncChange(int asmId, AsmSyncType syncType) {
        this.asmId = asmId;
        this.asmSyncType = syncType;
    }

    public AsmSyncChange(ResultSet rs) throws SQLException {
        this.syncId = rs.getInt("sync_id");
        this.asmId = rs.getInt("instance_id");
        // sync_type is stored as the integer from toValue and is read back through fromValue.
        this.asmSyncType = AsmSyncType.fromValue(rs.getInt("sync_type"));
    }


    public int getSyncId() {
        return syncId;
    }

    public void setSyncId(int syncId) {
        this.syncId = syncId;
    }

    public int getAsmId() {
        return asmId;
    }

    public void setAsmId(int asmId) {
        this.asmId = asmId;
    }

    public AsmSyncType getAsmSyncType() {
        return asmSyncType;
    }

    public void setAsmSyncType(AsmSyncType asmSyncType) {
        this.asmSyncType = asmSyncType;
    }
}
