/*
 * Drives the multi-step MDM exchange that checks for, schedules and follows OS updates on a
 * device, keeping its progress in the os_update_process_manager table. A process starts through
 * Builder, which issues the first command and stores a row with the download and install flags and
 * that command's UUID. When the device answers, managerFor finds the row by the answered command's
 * UUID. The continueFrom overload for that response type then either returns the next command and
 * repoints the row's command_uuid to it, or deletes the row to end the process. A list of
 * available updates forks into one new row per update, each holding its product key.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.mdm.actions.requests.AvailableOSUpdates;
import com.pelreren.jss.mdm.actions.requests.OSUpdateStatusResult;
import com.pelreren.jss.mdm.actions.requests.ScheduleOSUpdateResult;
import com.pelreren.jss.mdm.actions.requests.ScheduleOSUpdateScanRequest;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.OSUpdateStatus;
import com.pelreren.jss.objects.mobiledevicemanagement.ScheduleOSUpdateInstallAction;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ScheduleOSUpdateCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.joda.time.Minutes;

public class OSUpdateProcessManager {

    private static final Logger jamfLog = Logger.getLogger(OSUpdateProcessManager.class);

    /**
     * Delays are whole seconds: 600 between status polls and 300 before asking for available
     * updates after a scan.
     */
    private static final int OS_UPDATE_STATUS_DELAY = Minutes.minutes(10).toStandardSeconds().getSeconds();
    private static final int AVAILABLE_OS_UPDATES_DELAY = Minutes.minutes(5).toStandardSeconds().getSeconds();

    /**
     * Row id in os_update_process_manager; it stays -1 unless the manager was loaded by
     * managerFor, and cleanUpProcessManager and updateCommandUUID key their SQL on it.
     */
    private int id;
    private boolean download;
    private boolean install;
    private String currentCommandUUID;
    /**
     * The update this process follows; rows created at process start keep the constructor default,
     * and per-update rows store the key from the device's list.
     */
    private String productKey;

    private OSUpdateProcessManager() {
        id = -1;
        download = false;
        install = false;
        currentCommandUUID = "";
        productKey = "";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static OSUpdateProcessManager managerFor(String commandUUID) throws OSUpdateProcessManagerNotFound, SQLException {
        String sql = "SELECT * FROM os_update_process_manager WHERE command_uuid=?";
        Set<OSUpdateProcessManager> managers =
                DataSource.selectIntoSet(sql, jamfLog, new RsFunction<OSUpdateProcessManager>() {
                    @Override
                    public OSUpdateProcessManager apply(ResultSet rs) throws SQLException {
                        OSUpdateProcessManager processManager = new OSUpdateProcessManager();
                        // Flags are stored as integers, where 1 means set and any other value
                        // means not set.
                        processManager.download = rs.getInt("download") == 1;
                        processManager.install = rs.getInt("install") == 1;
                        processManager.currentCommandUUID = rs.getString("command_uuid");
                        processManager.id = rs.getInt("id");
                        processManager.productKey = rs.getString("product_key");
                        return processManager;
                    }
                }, commandUUID);
        if (managers.isEmpty()) {
            throw new OSUpdateProcessManagerNotFound(commandUUID);
        }

        // If several rows share the UUID, the set yields one of them with no defined choice.
        return managers.iterator().next();
    }

    public AbstractCommand continueFrom(ScheduleOSUpdateScanRequest currentCommandAction) throws SQLException {
        AppleMDMCapable device = currentCommandAction.getDevice();
        // A finished scan is followed by a request for the available updates, sent after 300
        // seconds; createCommand also moves the row onto the new command's UUID.
        return createCommand(MDMCommand.AvailableOSUpdates, device, AVAILABLE_OS_UPDATES_DELAY);
    }

    public List<AbstractCommand> continueFrom(AvailableOSUpdates currentCommandAction) throws SQLException {
        // Device is telling us about available updates
        AppleMDMCapable device = currentCommandAction.getDevice();
        List<AvailableOSUpdates.AvailableUpdate> updates = currentCommandAction.getAvailableOsUpdates();
        List<AbstractCommand> commands = new ArrayList<AbstractCommand>(updates.size());
        // With neither flag set, no commands are built and the process simply ends.
        if (download || install) {
            ScheduleOSUpdateInstallAction osUpdateInstallAction;
            // Download alone maps to NotifyOnly on computers and DownloadOnly elsewhere; install,
            // with or without download, uses Default. For example, a computer process with only
            // download set and two listed updates yields two NotifyOnly commands.
            if (download && !install) {
                osUpdateInstallAction = getScheduleOSUpdateInstallActionForDownload(device);
            } else {
                osUpdateInstallAction = ScheduleOSUpdateInstallAction.Default;
            }

            for (AvailableOSUpdates.AvailableUpdate update : updates) {
                Optional<ScheduleOSUpdateCommand> optionalCommand = getScheduleOSUpdateCommand(
                        device, update.getProductKey(), osUpdateInstallAction);
                if (optionalCommand.isPresent()) {
                    commands.add(optionalCommand.get());
                }
            }
        }

        // This row is always deleted here, even when commands were built, because each scheduled
        // update carries on through its own new row.
        cleanUpProcessManager();
        return commands;
    }

    private ScheduleOSUpdateInstallAction getScheduleOSUpdateInstallActionForDownload(AppleMDMCapable device) {
        ScheduleOSUpdateInstallAction installAction;
        if (device.getManageableType() == DeviceType.COMPUTER) {
            installAction = ScheduleOSUpdateInstallAction.NotifyOnly;
        } else {
            installAction = ScheduleOSUpdateInstallAction.DownloadOnly;
        }
        return installAction;
    }

    private Optional<ScheduleOSUpdateCommand> getScheduleOSUpdateCommand(
            AppleMDMCapable device, String productKey, ScheduleOSUpdateInstallAction osUpdateInstallAction) {

        ScheduleOSUpdateCommand command = (ScheduleOSUpdateCommand)CommandFactory.createCommand(
                device.getMDMCapableType(), MDMCommand.ScheduleOSUpdate, device.getID(), 0);
        command.getCommandAttributes().setOsUpdateInstallAction(osUpdateInstallAction);
        switch (device.getMDMCapableType()) {
            case Computer:
                command.addComputer(ComputerHelper.lookupDetailedComputer(device.getID()));
                break;
            case iPhone:
                command.addDevice(MobileDeviceHelper.getDefaultInstance().getDevice(device.getID()));
                break;
            default:
                // Types other than Computer and iPhone get no command and are skipped by the
                // caller.
                return Optional.absent();
        }

        // The new row copies this manager's flags and links to the new command both by UUID and by
        // row id, so the response to it can be traced back.
        int processorId = insertProcessor(download, install, command.getUuid(), productKey);
        command.setOsUpdateProcessManagerId(processorId);
        return Optional.of(command);
    }

    public AbstractCommand continueFrom(ScheduleOSUpdateResult currentCommandAction) throws SQLException {
        // For non-computer devices, follow up with a status request for the listed update statuses
        ScheduleOSUpdateResult.UpdateStatus updateStatus =
                currentCommandAction.getUpdateStatusForProductKey(productKey);
        // Computers end their process here; other devices end it when the response has no status
        // for this manager's product key.
        if (updateStatus == null || currentCommandAction.getDevice().getMDMCapableType() == MDMCapableType.Computer) {
            cleanUpProcessManager();
            return null;
        }

        // Downloading, installing, installed and idle lead to a status poll after 600 seconds; any
        // other status deletes the row and returns null.
        switch (updateStatus.getStatus()) {
            case Downloading:
            case Installing:
            case Installed:
            case Idle:
                AppleMDMCapable device = currentCommandAction.getDevice();
                return createCommand(MDMCommand.OSUpdateStatus, device, OS_UPDATE_STATUS_DELAY);
            default:
                cleanUpProcessManager();
                return null;
        }
    }

    public AbstractCommand continueFrom(OSUpdateStatusResult currentCommandAction) throws SQLException {
        // The device is telling us about the status of updates
        AppleMDMCapable device = currentCommandAction.getDevice();
        OSUpdateStatusResult.OSUpdateStatusInfo statusInfo =
                currentCommandAction.getUpdateStatusForProductKey(productKey);
        if (statusInfo == null) {
            // No status left for the product key: iOS devices record the update as installed
            if (device instanceof MobileIOSDevice) {
                new MobileIOSDeviceHelper().markOSUpdateInstalled((MobileIOSDevice)device, productKey);
            }
            cleanUpProcessManager();
            return null;
        }

        // Polling continues only while the update is downloading or installing; any other status
        // ends the process and deletes the row.
        boolean currentlyDownloading = OSUpdateStatus.Downloading.equals(statusInfo.getStatus());
        boolean currentlyInstalling = OSUpdateStatus.Installing.equals(statusInfo.getStatus());

        if (!currentlyDownloading && !currentlyInstalling) {
            cleanUpProcessManager();
            return null;
        }

        return createCommand(MDMCommand.OSUpdateStatus, device, OS_UPDATE_STATUS_DELAY);
    }

    private AbstractCommand startProcessFor(AppleMDMCapable device) throws SQLException {
        // Computers open with a scan request, and all other devices with a query for available
        // updates.
        MDMCommand commandType = device instanceof Computer ?
                MDMCommand.ScheduleOSUpdateScan : MDMCommand.AvailableOSUpdates;
        AbstractCommand command = CommandFactory.createCommand(device.getMDMCapableType(), commandType, device.getID());
        currentCommandUUID = command.getUuid();

        // The returned row id is not kept, so this manager's id stays -1; the row is found again
        // through managerFor by the command's UUID.
        insertProcessor(download, install, currentCommandUUID, productKey);

        return command;
    }


    private static int insertProcessor(boolean download, boolean install, String commandUUID, String productKey) {
        String sql = "INSERT INTO os_update_process_manager (download, install, command_uuid, product_key) VALUES (?, ?, ?, ?)";
        // The anonymous callback cannot assign a local variable, so the generated id is passed out
        // through this holder; if no id comes back, the method returns -1.
        final AtomicInteger i = new AtomicInteger(-1);
        DataSource.runInsert(sql, jamfLog, new Function<Integer, Void>() {
            @Override
            public Void apply(Integer input) {
                if (input != null) {
                    i.set(input);
                }
                return null;
            }
        }, download ? 1 : 0, install ? 1 : 0, commandUUID, productKey);

        return i.intValue();
    }

    private void cleanUpProcessManager() throws SQLException {
        String sql = "DELETE FROM os_update_process_manager WHERE id=?";
        // Relies on id having been loaded by managerFor to delete the right row.
        DataSource.runQuery(sql, jamfLog, id);
    }

    private AbstractCommand createCommand(MDMCommand mdmCommand, AppleMDMCapable device, int delay) throws SQLException {
        // The command must exist before its UUID can be written to the row, so the row always
        // names the latest command the process waits on.
        AbstractCommand command = CommandFactory.createCommand(device.getMDMCapableType(), mdmCommand, device.getID(), delay);
        updateCommandUUID(command.getUuid());
        return command;
    }

    private void updateCommandUUID(String commandUUID) throws SQLException {
        currentCommandUUID = commandUUID;
        String sql = "UPDATE os_update_process_manager SET command_uuid=? WHERE id=?";
        DataSource.runQuery(sql, jamfLog, commandUUID, id);
    }

    /**
     * Looks up a row's product key by row id; the result is absent when no row exists, for example
     * after the process has been cleaned up.
     */
    public static Optional<String> getProductKey(int processId) {
        String sql = "SELECT product_key FROM os_update_process_manager WHERE id = ?";
        Set<String> productKeys = DataSource.selectIntoSet(sql, jamfLog, new RsFunction<String>() {
            @Override
            public String apply(ResultSet rs) throws SQLException {
                return rs.getString("product_key");
            }
        }, processId);
        if (productKeys.isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(productKeys.iterator().next());
    }

    /**
     * Repoints a row, found by id alone, to the given command UUID without loading a manager.
     */
    public static void setCommandUUID(int processId, String uuid) {
        String sql = "UPDATE os_update_process_manager SET command_uuid = ? WHERE id = ?";
        DataSource.runQuery(sql, jamfLog, uuid, processId);
    }

    public String getCommandUUID() {
        return currentCommandUUID;
    }

    public static class Builder {

        /**
         * Each builder wraps one manager, so repeated startProcessFor calls reuse it and each call
         * overwrites its current command UUID.
         */
        private final OSUpdateProcessManager manager;

        private Builder() {
            manager = new OSUpdateProcessManager();
        }

        /**
         * Package-private, so only classes in this package, such as OSUpdateCommandBuilder, can
         * set flags and start processes.
         */
        Builder withDownload() {
            manager.download = true;
            return this;
        }

        Builder withInstall() {
            manager.install = true;
            return this;
        }

        AbstractCommand startProcessFor(AppleMDMCapable device) throws SQLException {
            return manager.startProcessFor(device);
        }
    }

    /**
     * Thrown by managerFor when no row carries the given command UUID.
     */
    public static class OSUpdateProcessManagerNotFound extends Exception {

        OSUpdateProcessManagerNotFound(String commandUUID) {
            super("The OSUpdateProcessManager for the MDM command with UUID '" + commandUUID + "' was not found.");
        }
    }
}
