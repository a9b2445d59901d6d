/*
 * Builds the first OS update command for each capable device. The download and install flags
 * chosen here are copied onto a shared OSUpdateProcessManager.Builder, which starts a process and
 * returns its opening command. Devices that fail the capability check or hit a database error are
 * logged and left out, so the returned list can be shorter than the input.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class OSUpdateCommandBuilder {

    private final Logger jamfLog = Logger.getLogger(OSUpdateCommandBuilder.class);
    private final OSUpdateCapableCalculator calculator;
    /**
     * One manager builder serves every device passed to buildFor, so all devices in one run go
     * through the same manager.
     */
    private final OSUpdateProcessManager.Builder managerBuilder;

    private boolean install;
    private boolean download;

    private OSUpdateCommandBuilder(OSUpdateCapableCalculator calculator, OSUpdateProcessManager.Builder managerBuilder) {
        this.calculator = calculator;
        this.managerBuilder = managerBuilder;
        install = false;
        download = false;
    }

    public static OSUpdateCommandBuilder builder(OSUpdateCapableCalculator calculator, OSUpdateProcessManager.Builder managerBuilder) {
        return new OSUpdateCommandBuilder(calculator, managerBuilder);
    }

    public OSUpdateCommandBuilder withInstall() {
        install = true;
        return this;
    }

    public OSUpdateCommandBuilder withDownload() {
        download = true;
        return this;
    }

    public <T extends ManagementShell & AppleMDMCapable> List<AbstractCommand> buildFor(List<T> devices) {
        List<AbstractCommand> commands = Lists.newArrayList();
        for (T device : devices) {
            try {
                // A failing device is skipped and the loop goes on with the rest; unsupported
                // devices are logged only at debug level.
                commands.add(buildFor(device));
            } catch (OSUpdateNotSupportedException e) {
                jamfLog.debug(e);
            } catch (SQLException e) {
                jamfLog.error(e);
            }
        }
        
        return commands;
    }

    public <T extends ManagementShell & AppleMDMCapable> AbstractCommand buildFor(T device) throws OSUpdateNotSupportedException, SQLException {
        if (!calculator.isDeviceOSUpdateCapable(device)) {
            throw new OSUpdateNotSupportedException(device);
        }
        // Flags are only ever switched on in the manager builder, never off, so once set they stay
        // set for later devices.
        if (download) {
            managerBuilder.withDownload();
        }

        if (install) {
            managerBuilder.withInstall();
        }

        return managerBuilder.startProcessFor(device);
    }

    /**
     * As a non-static inner class, it can only be created through an OSUpdateCommandBuilder
     * instance.
     */
    public class OSUpdateNotSupportedException extends Exception {

        public OSUpdateNotSupportedException(AppleMDMCapable device) {
            super("OS updates are not supported for device with UDID " + device.getUdid());
        }
    }
}
