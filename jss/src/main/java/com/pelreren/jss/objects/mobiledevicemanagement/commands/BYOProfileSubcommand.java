/*
 * Holds one row of the byo_profile_subcommands table: a single install or removal of either a
 * profile configuration or an app on one device, tied to a parent MDM command, plus the MDM result
 * recorded for it later. An instance is either built empty and filled through setters, as
 * BYOProfileSubcommandCommandHelper.createSubcommands does, or read from a ResultSet already
 * positioned on a row. Ids default to -1 and strings to "" to mean "not set".
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class BYOProfileSubcommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * -1 means unset; the helper inserts ids unchanged, so a profile subcommand stores -1 as its
     * app id and an app subcommand stores -1 as its profile configuration id.
     */
    private int commandId = -1;
    private String subcommandUuid = "";
    private int byoProfileConfigurationId = -1;
    private int applicationId = -1;
    private int mobileDeviceId = -1;
    private boolean install;
    /**
     * Empty until a result status is set; the insert in the helper does not write this column.
     */
    private String mdmResultStatus = "";
    private String mdmErrorDescription = "";
    private int mdmErrorCode = -1;

    public BYOProfileSubcommand() {
    }

    /**
     * Reads only the current row, so the caller must already have called rs.next() and got true;
     * the column names must match the byo_profile_subcommands table.
     */
    public BYOProfileSubcommand(ResultSet rs) throws SQLException {
        setCommandId(rs.getInt("mobile_device_management_command_id"));
        setSubcommandUuid(rs.getString("subcommand_uuid"));
        setByoConfigurationProfileId(rs.getInt("byo_profile_configuration_id"));
        setApplicationId(rs.getInt("mobile_device_app_id"));
        setMobileDeviceId(rs.getInt("mobile_device_id"));
        // Only 1 counts as install; 0, any other number and SQL NULL (which getInt returns as 0)
        // all read as a removal.
        setInstall(rs.getInt("install") == 1);
        setMdmErrorCode(rs.getInt("mdm_error_code"));
        setMdmErrorDescription(rs.getString("mdm_error_description"));
        setMdmResultStatus(rs.getString("mdm_result_status"));
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public String getSubcommandUuid() {
        return subcommandUuid;
    }

    public void setSubcommandUuid(String subcommandUuid) {
        this.subcommandUuid = subcommandUuid;
    }

    /**
     * The random UUID is the per-row key that the helper's updateStatus, deleteSubcommand and
     * getSubcommandByUuid look rows up by.
     */
    public void setRandomSubcommandUuid() {
        setSubcommandUuid(UUID.randomUUID().toString());
    }

    public int getByoProfileConfigurationId() {
        return byoProfileConfigurationId;
    }

    public void setByoConfigurationProfileId(int byoProfileConfigurationId) {
        this.byoProfileConfigurationId = byoProfileConfigurationId;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public int getMobileDeviceId() {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(int mobileDeviceId) {
        this.mobileDeviceId = mobileDeviceId;
    }

    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public String getMdmResultStatus() {
        return mdmResultStatus;
    }

    public void setMdmResultStatus(String mdmResultStatus) {
        this.mdmResultStatus = mdmResultStatus;
    }

    public String getMdmErrorDescription() {
        return mdmErrorDescription;
    }

    public void setMdmErrorDescription(String mdmErrorDescription) {
        this.mdmErrorDescription = mdmErrorDescription;
    }

    public int getMdmErrorCode() {
        return mdmErrorCode;
    }

    public void setMdmErrorCode(int mdmErrorCode) {
        this.mdmErrorCode = mdmErrorCode;
    }

}
