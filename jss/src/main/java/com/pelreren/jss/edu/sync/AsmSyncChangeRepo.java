/*
 * Storage contract for queued sync change requests: add one, list all, delete one, or clear all.
 */
package com.pelreren.jss.edu.sync;

import java.util.List;

public interface AsmSyncChangeRepo {
    boolean addAsmSyncChangeForAsm(AsmSyncChange asmSyncChange);
    List<AsmSyncChange> getAsmSyncChanges();
    boolean clearAsmSyncChanges(AsmSyncChange asmSyncChange);
    boolean clearAll();
}
