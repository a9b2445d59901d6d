/*
 * Base for MDM commands sent to Apple devices as XML property lists. Subclasses name their request
 * type and build a plist, usually starting from createPlistTemplate, and getResponseData
 * serializes it with the Apple MDM content type. The three-argument constructor copies Casper
 * Focus state strings from the command's attributes so subclasses can call
 * isCasperEyesUpSpecialCommand. getOverrideCommand may put a profile removal in place of this
 * action when an iOS device needs the App Store allowed, and checks the previous request action so
 * that removal is not sent twice in a row.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusTransitionStates;
import com.pelreren.jss.mdm.actions.responses.RemoveProfile;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.AppStoreRestrictionCalculator;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistInterface;
import com.pelreren.jss.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBException;

public abstract class MDMResponsePlistAction extends MDMResponseAction implements PlistInterface {

    /**
     * These three stay null unless the command's attributes held a non-blank value;
     * isCasperEyesUpSpecialCommand compares the first two against enum names.
     */
    protected String casperFocusFollowUpInstruction = null; // Special case for Casper Focus TransitionState
    protected String casperFocusEyesUpState = null; // Special case for Casper Focus MDM command for Eyes Up mode
    protected String casperFocusEyesUpMessage = null; // Special case for Casper Focus MDM command for Eyes Up mode

    public MDMResponsePlistAction(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    public MDMResponsePlistAction(String commandUUID, AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        super(commandUUID, device);
        // Attributes are null-checked before each read and blank values leave the field null, so a
        // command without Focus data behaves as if built with the two-argument constructor.
        if (mdmc.getCommandAttributes() != null && StringUtils.isNotBlank(mdmc.getCommandAttributes().getCasperFocusTransitionState())) {
            casperFocusFollowUpInstruction = mdmc.getCommandAttributes().getCasperFocusTransitionState();
        }
        if (mdmc.getCommandAttributes() != null && StringUtils.isNotBlank(mdmc.getCommandAttributes().getCasperFocusEyesUpState())) {
            casperFocusEyesUpState = mdmc.getCommandAttributes().getCasperFocusEyesUpState();
        }
        if (mdmc.getCommandAttributes() != null && StringUtils.isNotBlank(mdmc.getCommandAttributes().getCasperFocusEyesUpMessage())) {
            casperFocusEyesUpMessage = mdmc.getCommandAttributes().getCasperFocusEyesUpMessage();
        }
    }

    /**
     * Does nothing, since this class only writes plists and never reads one in.
     */
    @Override
    public void loadPlist(Plist plist) {
    }

    public abstract MDMCommand getRequestType();

    /**
     * Produces an outer dict with CommandUUID and a nested Command dict whose RequestType is the
     * enum constant's name; subclasses add their own keys to that Command dict before saving.
     */
    protected Plist createPlistTemplate() {
        JAXBPlist plist = new JAXBPlist();
        Dict plistDict = new LinkedHashMapDict();
        plist.setDict(plistDict);
        plistDict.setString("CommandUUID", getCommandUUID());
        Dict commandDict = new LinkedHashMapDict();
        plistDict.setDict("Command", commandDict);
        commandDict.setString("RequestType", getRequestType().name());
        return plist;
    }

    @Override
    public byte[] getResponseData() throws IOException {
        // buildPlist comes from the subclass; JAXB errors are wrapped as IOException.
        Plist plist = buildPlist();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            JAXBPlistParser.save(plist, baos);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
        return baos.toByteArray();
    }

    @Override
    public String getContentType() {
        return "application/x-apple-aspen-mdm; charset=UTF-8";
    }

    @Override
    public MDMResponseAction getOverrideCommand() {
        final AppStoreRestrictionCalculator calculator = new AppStoreRestrictionCalculator();
        // Only iOS devices are passed to the calculator; any other device type gets null.
        if (getDevice() instanceof MobileIOSDevice && calculator.isAppStoreRequired((MobileIOSDevice) this.getDevice(), this)) {
            return allowAppStore();
        } else {
            return null;
        }
    }

    private MDMResponseAction allowAppStore() {
        // don't send the remove profile command again if the previous command was that same command
        if (getPreviousMDMRequestAction() != null && getPreviousMDMRequestAction().getCommandUUID() != null && getPreviousMDMRequestAction().getCommandUUID().equals("5C308951-B74A-4C18-A225-FDCE2228E937")) {
            return null;
        } else {
            // This command object only fills the argument RemoveProfile's constructor takes; it is
            // built for the iPhone type whatever the actual device is.
            MobileDeviceManagementCommand dummyMdmc = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
            return new RemoveProfile("5C308951-B74A-4C18-A225-FDCE2228E937", getDevice(), dummyMdmc);
        }
    }

    protected boolean isCasperEyesUpSpecialCommand() {
        // True when the transition state is RemoveUrlLock or InstallAppLock, or the Eyes Up state
        // is EnablingEyesUp or DisablingEyesUp, compared by the enums' toString values.
        if (casperFocusFollowUpInstruction != null && (casperFocusFollowUpInstruction.equals(CasperFocusTransitionStates.RemoveUrlLock.toString()) || casperFocusFollowUpInstruction.equals(CasperFocusTransitionStates.InstallAppLock.toString()))) {
            return true;
        }
        if (casperFocusEyesUpState != null && (casperFocusEyesUpState.equals(CasperFocusEyesUpState.EnablingEyesUp.toString()) || casperFocusEyesUpState.equals(CasperFocusEyesUpState.DisablingEyesUp.toString()))) {
            return true;
        }
        return false;
    }
}
