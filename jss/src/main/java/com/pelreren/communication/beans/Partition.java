/*
 * Describes one disk partition as read from XML: its parent device entry, name, partition type,
 * usage, size, fileVault2 progress, status and state, and four UUID strings. Fields are bound
 * directly and only getters are exposed, so values come from unmarshalling rather than from
 * callers. The int and long fields read back as 0 when their elements are absent, while absent
 * string and enum elements read back as null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "partition", propOrder = {
    "parentDevEntry", "fileVault2Percent", "fileVault2Status", "name", "partitionType",
    "percentUsed", "sizeMB", "fileVault2State", "lvgUUID", "lvUUID", "pvUUID", "lvfUUID"
})
public class Partition {

    protected String parentDevEntry;

    // Held as an int; a missing element gives 0, which cannot be told apart from a real 0.
    protected int fileVault2Percent;

    protected String fileVault2Status;

    protected String name;

    protected PartitionType partitionType;

    protected int percentUsed;

    // A long, so values above Integer.MAX_VALUE still fit.
    protected long sizeMB;

    protected FileVault2State fileVault2State;

    protected String lvgUUID;

    protected String lvUUID;

    protected String pvUUID;

    protected String lvfUUID;

    public String getParentDevEntry() {
        return parentDevEntry;
    }

    public int getFileVault2Percent() {
        return fileVault2Percent;
    }

    public String getFileVault2Status() {
        return fileVault2Status;
    }

    public String getName() {
        return name;
    }

    public PartitionType getPartitionType() {
        return partitionType;
    }

    public int getPercentUsed() {
        return percentUsed;
    }

    public long getSizeMB() {
        return sizeMB;
    }

    public FileVault2State getFileVault2State() {
        return fileVault2State;
    }

    public String getLvgUUID() {
        return lvgUUID;
    }

    public String getLvUUID() {
        return lvUUID;
    }

    public String getPvUUID() {
        return pvUUID;
    }

    public String getLvfUUID() {
        return lvfUUID;
    }

    // The XML type name fileVault2State names this enum in a generated schema; each constant's
    // XmlEnumValue is the exact lowercase token read and written.
    @XmlType(name = "fileVault2State")
    @XmlEnum
    public enum FileVault2State {

        @XmlEnumValue("unknown")
        UNKNOWN("unknown"),
        @XmlEnumValue("unencrypted")
        UNENCRYPTED("unencrypted"),
        @XmlEnumValue("ineligible")
        INELIGIBLE("ineligible"),
        @XmlEnumValue("decrypted")
        DECRYPTED("decrypted"),
        @XmlEnumValue("decrypting")
        DECRYPTING("decrypting"),
        @XmlEnumValue("encrypted")
        ENCRYPTED("encrypted"),
        @XmlEnumValue("encrypting")
        ENCRYPTING("encrypting"),
        @XmlEnumValue("restart_needed")
        RESTART_NEEDED("restart_needed"),
        @XmlEnumValue("optimizing")
        OPTIMIZING("optimizing"),
        @XmlEnumValue("decrypting_paused")
        DECRYPTING_PAUSED("decrypting_paused"),
        @XmlEnumValue("encrypting_paused")
        ENCRYPTING_PAUSED("encrypting_paused");

        /**
         * Repeats the XmlEnumValue text so callers can get the wire token: RESTART_NEEDED.value()
         * returns restart_needed, while name() returns RESTART_NEEDED.
         */
        private final String value;

        FileVault2State(String v) {
            value = v;
        }

        public String value() {
            return value;
        }
    }
}
