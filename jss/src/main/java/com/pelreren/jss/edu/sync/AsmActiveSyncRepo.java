/*
 * Storage contract for active sync records: add one, fetch all keyed by instance, delete one, or
 * clear all.
 */
package com.pelreren.jss.edu.sync;

import java.util.Map;

public interface AsmActiveSyncRepo {
    boolean addAsmActiveSync(AsmActiveSync asmActiveSync);
    Map<Integer, AsmActiveSync> getAsmActiveSync();
    boolean deleteAsmActiveSync(AsmActiveSync asmActiveSync);
    boolean clearAll();
}
