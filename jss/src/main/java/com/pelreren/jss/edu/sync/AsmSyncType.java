/*
 * Maps sync types to stored ints; fromValue returns Scheduled for any unmatched value, e.g. 7.
 */
package com.pelreren.jss.edu.sync;

public enum AsmSyncType {
    Scheduled(0),
    Manual(1);

    private int v;

    private AsmSyncType(int v) {
        this.v = v;
    }

    static AsmSyncType fromValue(int v) {
        for(AsmSyncType e: AsmSyncType.values()) {
            if(e.v == v) {
                return e;
            }
        }
        return Scheduled;
    }

    int toValue() {
        return v;
    }
}
