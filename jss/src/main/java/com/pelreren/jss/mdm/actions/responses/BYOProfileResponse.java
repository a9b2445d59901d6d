/*
 * Turns a BYO profile subcommand into the plist sent to a device: install or remove an app, or
 * install or remove a configuration profile. The constructor looks up the subcommand and loads
 * either the app, when an application ID is set, or the configuration, when a configuration ID is
 * set. Whichever field is non-null then drives buildPlist, getRequestType and
 * getAccompanyingCommandsDevices. App commands are delegated to InstallApplication and
 * RemoveApplication, while profile commands are assembled here under the subcommand's own UUID.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlist;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BYOProfileResponse extends MDMResponsePlistAction {
    private static final Logger jamfLog = Logger.getLogger(BYOProfileResponse.class);
    /**
     * Stays null when the helper finds no subcommand, and then neither app nor config is loaded.
     */
    private final BYOProfileSubcommand subcommand;
    private MobileDeviceApp app;
    private Configuration config;

    public BYOProfileResponse(MobileDeviceManagementCommand command, AppleMDMCapable device) {
        super(command.getUuid(), device);
        subcommand = BYOProfileSubcommandCommandHelper.getSubcommand(command, device);

        if (subcommand != null) {
            // -1 marks an unset ID. The application ID is checked first, so a subcommand that
            // carries both IDs is treated as an app command.
            if (subcommand.getApplicationId() != -1) {
                app = new MobileDeviceAppHelper().read(subcommand.getApplicationId(), null);
            } else if (subcommand.getByoProfileConfigurationId() != -1) {
                config = SpringBridge.beans().getBYOProfileConfigurationHelper().readConfiguration(subcommand.getByoProfileConfigurationId());
                // Certificates are added only for installs, before buildConfigPlist serializes the
                // configuration.
                if (subcommand.isInstall()) {
                    // Add cert requirements to configuration
                    SpringBridge.beans().getBYOProfileHelper().populateCertificates(command.getProfileID(), config);
                }
            }
        }
    }

    @Override
    public Plist buildPlist() {
        if (app != null) {
            return buildAppPlist();
        }
        // Every case without an app takes the profile branch.
        return buildConfigPlist();
    }

    @Override
    public MDMCommand getRequestType() {
        if (app != null) {
            return subcommand.isInstall() ? MDMCommand.InstallApplication : MDMCommand.RemoveApplication;
        } else {
            return subcommand.isInstall() ? MDMCommand.InstallProfile : MDMCommand.RemoveProfile;
        }
    }

    private Plist buildAppPlist() {
        if (subcommand.isInstall()) {
            // Uses the subcommand UUID rather than this action's command UUID. Building the plist
            // also adds the device to the deployment queue for this app ID.
            InstallApplication appInstall = new InstallApplication(subcommand.getSubcommandUuid(), this.getDevice(), app, true);
            AppDeployment.addDeviceToAppDeploymentQueue(getDevice(), app.getID());
            return appInstall.buildPlist();
        } else {
            RemoveApplication appRemove = new RemoveApplication(subcommand.getSubcommandUuid(), this.getDevice(), app.getBundleID());
            return appRemove.buildPlist();
        }
    }

    private Plist buildConfigPlist() {
        // Built by hand instead of with createPlistTemplate, so that CommandUUID can be the
        // subcommand UUID instead of this action's UUID.
        JAXBPlist plist = new JAXBPlist();
        Dict plistDict = new LinkedHashMapDict();
        plist.setDict(plistDict);
        plistDict.setString("CommandUUID", subcommand.getSubcommandUuid());
        Dict commandDict = new LinkedHashMapDict();
        plistDict.setDict("Command", commandDict);
        commandDict.setString("RequestType", getRequestType().name());

        if (subcommand.isInstall()) {
            AppleMDMCapable device = getDevice();
            Map<String, String> findAndReplace = null;
            // The find-and-replace map is built only when the configuration contains replacement
            // variables; otherwise toXML receives null.
            if (config.containsReplacementVariable()) {
                findAndReplace = InstallProfile.getFindAndReplaceMap(device.getID(), config.getPayloadIdentifier(),subcommand.getByoProfileConfigurationId());
            }
            try {
                // The XML is encoded with the default charset and then signed for the device's
                // manageable type before it is stored as Payload data.
                byte[] payload = config.toXML(findAndReplace, device.getMDMCertificate(), device).getBytes(EncodingUtils.DEFAULT_CHARSET);
                payload = SecurityUtils.signConfigurationProfileResponse(payload, this.getDevice().getManageableType());
                commandDict.setData("Payload", payload);
            } catch (Exception e) {
                jamfLog.error("Unable to sign configuration profile response", e);
            }
        } else {
            // Removal sends only the profile's payload identifier.
            commandDict.setString("Identifier", config.getPayloadIdentifier());
        }
        return plist;
    }

    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices() {
        // For app commands, the follow-up commands come from a throwaway InstallApplication or
        // RemoveApplication built with this action's command UUID.
        if ((app != null) && subcommand.isInstall()) {
            return new InstallApplication(getCommandUUID(), getDevice(), app).getAccompanyingCommandsDevices();
        } else if (app != null) {
            return new RemoveApplication(getCommandUUID(), getDevice(), app.getBundleID()).getAccompanyingCommandsDevices();
        } else if (subcommand != null) {
            List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<Tuple<MDMCommandRequest, AppleMDMCapable>>();
            commands.add(new Tuple<MDMCommandRequest, AppleMDMCapable>(new MDMCommandRequest(MDMCommand.ProfileList), getDevice()));
            commands.add(new Tuple<MDMCommandRequest, AppleMDMCapable>(new MDMCommandRequest(MDMCommand.CertificateList), getDevice()));
            return commands;
        }

        // Reached only when no subcommand was found.
        return super.getAccompanyingCommandsDevices();
    }

    public MobileDeviceApp getApp() {
        return app;
    }

    public boolean isInstall() {
        // Returns false when no subcommand was found.
        return subcommand != null && subcommand.isInstall();
    }
}
