/*
 * Describes one policy in a reply as a JAXB-bound bean made of nested settings blocks and scalar
 * options. Each is written as an element named after its field, in propOrder sequence. Values go
 * in through setters and the class has no getters, so in this code data flows one way, from the
 * setters to the marshalled XML. Reference fields that stay null are left out, while primitive
 * fields are always written and show their defaults when unset.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "responsePolicy", propOrder = {
    "policyResponseUUID", "remoteAccount", "packages", "scripts", "printers", "dockItems",
    "accounts", "directoryBindings", "managementAccountSettings", "firmwareSettings",
    "rebootSettings", "maintenanceSettings", "filesAndProcessesSettings", "diskEncryption",
    "diskEncryptionChangeRecoveryKey", "softwareUpdateServers", "id", "name", "availableOffline",
    "targetDrive", "installAllCached", "installAllSus", "useSusServerId", "allowUsersToDefer",
    "messageStart", "messageFinish", "allowDeferralUntil", "availableForSelfService"
})
public class ResponsePolicy {

    // policyResponseUUID is first in propOrder, so it opens the policy element ahead of all nested
    // blocks; id and name come later, after the settings blocks.
    protected String policyResponseUUID;

    protected String remoteAccount;

    protected Packages packages;

    protected Scripts scripts;

    // The field is printers but its type is DeploymentPrinters; the element name follows the
    // field.
    protected DeploymentPrinters printers;

    protected DockItems dockItems;

    protected Accounts accounts;

    protected DirectoryBindings directoryBindings;

    protected ManagementAccountSettings managementAccountSettings;

    protected FirmwareSettings firmwareSettings;

    protected RebootSettings rebootSettings;

    protected MaintenanceSettings maintenanceSettings;

    protected FilesAndProcessesSettings filesAndProcessesSettings;

    // The element is named diskEncryption, from the field, even though its type is
    // DiskEncryptionSettings.
    protected DiskEncryptionSettings diskEncryption;

    protected DiskEncryptionChangeRecoveryKey diskEncryptionChangeRecoveryKey;

    protected SoftwareUpdateServers softwareUpdateServers;

    // A primitive int, so an unset id is written as 0 rather than omitted; useSusServerId behaves
    // the same way.
    protected int id;

    protected String name;

    // The primitive booleans here default to false, so each one is written as false unless its
    // setter is called with true.
    protected boolean availableOffline;

    protected String targetDrive;

    protected boolean installAllCached;

    protected boolean installAllSus;

    protected int useSusServerId;

    protected boolean allowUsersToDefer;

    protected String messageStart;

    protected String messageFinish;

    // allowDeferralUntil is a boxed Long, unlike the other scalars, so it can be null, and a null
    // value leaves its element out.
    protected Long allowDeferralUntil;

    protected boolean availableForSelfService;

    public void setPolicyResponseUUID(String value) {
        this.policyResponseUUID = value;
    }

    public void setRemoteAccount(String value) {
        this.remoteAccount = value;
    }

    public void setPackages(Packages value) {
        this.packages = value;
    }

    public void setScripts(Scripts value) {
        this.scripts = value;
    }

    public void setPrinters(DeploymentPrinters value) {
        this.printers = value;
    }

    public void setDockItems(DockItems value) {
        this.dockItems = value;
    }

    public void setAccounts(Accounts value) {
        this.accounts = value;
    }

    public void setDirectoryBindings(DirectoryBindings value) {
        this.directoryBindings = value;
    }

    public void setManagementAccountSettings(ManagementAccountSettings value) {
        this.managementAccountSettings = value;
    }

    public void setFirmwareSettings(FirmwareSettings value) {
        this.firmwareSettings = value;
    }

    public void setRebootSettings(RebootSettings value) {
        this.rebootSettings = value;
    }

    public void setMaintenanceSettings(MaintenanceSettings value) {
        this.maintenanceSettings = value;
    }

    public void setFilesAndProcessesSettings(FilesAndProcessesSettings value) {
        this.filesAndProcessesSettings = value;
    }

    public void setDiskEncryption(DiskEncryptionSettings value) {
        this.diskEncryption = value;
    }

    public void setDiskEncryptionChangeRecoveryKey(DiskEncryptionChangeRecoveryKey value) {
        this.diskEncryptionChangeRecoveryKey = value;
    }

    public void setSoftwareUpdateServers(SoftwareUpdateServers value) {
        this.softwareUpdateServers = value;
    }

    // The setters store values as given, with no range checks, so a negative id is passed through
    // unchanged.
    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setAvailableOffline(boolean value) {
        this.availableOffline = value;
    }

    public void setTargetDrive(String value) {
        this.targetDrive = value;
    }

    public void setInstallAllCached(boolean value) {
        this.installAllCached = value;
    }

    public void setInstallAllSus(boolean value) {
        this.installAllSus = value;
    }

    public void setUseSusServerId(int value) {
        this.useSusServerId = value;
    }

    public void setAllowUsersToDefer(boolean value) {
        this.allowUsersToDefer = value;
    }

    public void setMessageStart(String value) {
        this.messageStart = value;
    }

    public void setMessageFinish(String value) {
        this.messageFinish = value;
    }

    // Passing null here clears a previously set deferral limit and removes the element from the
    // next marshalled output.
    public void setAllowDeferralUntil(Long value) {
        this.allowDeferralUntil = value;
    }

    public void setAvailableForSelfService(boolean value) {
        this.availableForSelfService = value;
    }
}
