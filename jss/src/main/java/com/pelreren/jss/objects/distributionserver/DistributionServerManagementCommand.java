/*
 * Holds one command queued for a distribution server, built either in code or from a database row.
 * The nested status enum maps stored ints to statuses through a lookup table filled once. Type,
 * file type and status are read back from their stored ints through each type's getTypeForValue.
 * Command ID, status, dates and error details can be changed after construction; the other fields
 * are fixed.
 */
package com.pelreren.jss.objects.distributionserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A command queued for a distribution server (a row of distribution_server_management_commands):
 * what to do, to which file, and how it went. Each command carries a UUID by which the server
 * reports back on it.
 */
public class DistributionServerManagementCommand {

    /**
     * Where a command stands, stored by its int value in the status column.
     */
    public enum DSCommandStatus {
        PENDING(0),
        COMPLETE(1),
        FAILED(2);

        private final int value;
        private static final Map<Integer, DSCommandStatus> lookupValues = new HashMap<Integer, DSCommandStatus>();

        static {
            // Runs after the constants exist, filling the map so getTypeForValue is a single
            // lookup.
            for (DSCommandStatus status : EnumSet.allOf(DSCommandStatus.class)) {
                lookupValues.put(status.getValue(), status);
            }
        }

        DSCommandStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a value with no matching status.
         */
        public static DSCommandStatus getTypeForValue(int value) {
            return lookupValues.get(value);
        }
    }

    private int commandID;
    private DistributionServerCommandType commandType;
    private int resourceID;
    private String uuid;
    private String fileName;
    private DistributionServerFileType fileType;
    /**
     * Null when the row held a status int with no matching constant.
     */
    private DSCommandStatus status;
    private int distributionServerID;
    /**
     * Both dates stay 0 unless read from a row or set through a setter.
     */
    private long dateCreated;
    private long dateCompleted;
    private int errorCode;
    /**
     * Starts empty for commands built in code; the row constructor replaces it with the column
     * value.
     */
    private String errorEnglishDescription = "";

    /**
     * @param uuid The command's UUID, or null to give it a new one.
     */
    public DistributionServerManagementCommand(int commandID, DistributionServerCommandType commandType, int resourceID, String uuid,
                                               String fileName, DistributionServerFileType fileType, DSCommandStatus status, int distributionServerID) {
        this.commandID = commandID;
        this.commandType = commandType;
        this.resourceID = resourceID;
        // A stored UUID is kept as is, so a command read back keeps the identifier the server
        // already knows.
        this.uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
        this.fileName = fileName;
        this.fileType = fileType;
        this.status = status;
        this.distributionServerID = distributionServerID;
    }

    public DistributionServerManagementCommand(ResultSet rs) throws SQLException {
        // Codes with no matching constant come back as null type, file type or status, since each
        // lookup returns null for unknown values.
        this(rs.getInt("distribution_server_management_command_id"),
                DistributionServerCommandType.getTypeForValue(rs.getInt("command")),
                rs.getInt("resource_id"),
                rs.getString("uuid"),
                rs.getString("file_name"),
                DistributionServerFileType.getTypeForValue(rs.getInt("file_type")),
                DSCommandStatus.getTypeForValue(rs.getInt("status")),
                rs.getInt("distribution_server_id"));
        // The dates and error details are not constructor parameters, so they are read after
        // delegating.
        dateCreated = rs.getLong("date_created_epoch");
        dateCompleted = rs.getLong("date_completed_epoch");
        errorCode = rs.getInt("error_code");
        errorEnglishDescription = rs.getString("error_english_description");
    }

    /**
     * A new pending command of the given type that concerns no file.
     */
    public static DistributionServerManagementCommand getFilelessCommand(DistributionServerCommandType commandType, int distributionServerID) {
        // Uses -1 for both the command ID and the resource ID, gives an empty file name and file
        // type NONE, and lets the constructor draw a new UUID; setCommandID can later set the ID.
        return new DistributionServerManagementCommand(-1, commandType, -1, null, "", DistributionServerFileType.NONE,
                DSCommandStatus.PENDING, distributionServerID);
    }

    public int getCommandID() {
        return commandID;
    }

    public void setCommandID(int commandID) {
        this.commandID = commandID;
    }

    public DistributionServerCommandType getCommandType() {
        return commandType;
    }

    public int getResourceID() {
        return resourceID;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFileName() {
        return fileName;
    }

    public DistributionServerFileType getFileType() {
        return fileType;
    }

    public DSCommandStatus getStatus() {
        return status;
    }

    public void setStatus(DSCommandStatus status) {
        this.status = status;
    }

    public int getDistributionServerID() {
        return distributionServerID;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(long dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorEnglishDescription() {
        return errorEnglishDescription;
    }

    public void setErrorEnglishDescription(String errorEnglishDescription) {
        this.errorEnglishDescription = errorEnglishDescription;
    }
}
