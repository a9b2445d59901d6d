/*
 * Lists the distribution server command types. Each has the integer code stored in the command
 * column and a flag marking types sent by the service, and codes map back to constants.
 */
package com.pelreren.jss.objects.distributionserver;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DistributionServerCommandType {

    UPDATEINVENTORY(0, false),
    ADDFILE(1, false),
    REMOVEFILE(2, false),
    CLEANMD5HASHES(3, false),
    NETBOOT(4, true), // Sent by the service
    DISTRIBUTIONPOINT(5, true), // Sent by the service
    SOFTWAREUPDATE(6, true),
    UPDATEWEBSERVERCERT(7, false);
    int value;
    boolean service;
    /**
     * Filled once from all constants when the enum loads; the codes 0 to 7 are each used once.
     */
    private static final Map<Integer, DistributionServerCommandType> lookupValues = new HashMap<Integer, DistributionServerCommandType>();

    static {
        for (DistributionServerCommandType cpdt : EnumSet.allOf(DistributionServerCommandType.class)) {
            lookupValues.put(cpdt.getValue(), cpdt);
        }
    }

    DistributionServerCommandType(int value, boolean service) {
        this.value = value;
        this.service = service;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a code with no constant, such as 8.
     */
    public static DistributionServerCommandType getTypeForValue(int value) {
        return lookupValues.get(value);
    }

    public boolean isService() {
        return service;
    }
}
