/*
 * Lists disk encryption kinds, each with a numeric code and a display label; typeForValue maps a
 * code back to its constant and returns UNKNOWN when no constant matches, so 1 gives FILEVAULT2
 * and 5 gives UNKNOWN.
 */
package com.pelreren.jss.objects.diskencryption;

public enum DiskEncryptionType {
    UNKNOWN(0) {
        @Override
        public String getDisplayName() {
            return "Unknown";
        }
    },
    FILEVAULT2(1) {
        @Override
        public String getDisplayName() {
            return "FileVault 2";
        }
    };

    private int type;

    public abstract String getDisplayName();

    DiskEncryptionType(int value) {
        this.type = value;
    }

    public int getType() {
        return this.type;
    }

    public static DiskEncryptionType typeForValue(int i) {
        DiskEncryptionType output = UNKNOWN;
        for (DiskEncryptionType type : values()) {
            if (i == type.getType()) {
                output = type;
            }
        }
        return output;
    }
}
