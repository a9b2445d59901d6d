/*
 * Base for commands the server sends back to a device: subclasses supply the bytes and content
 * type to send, and may refuse deployment, add follow-up commands or offer another action in place
 * of this one. It also holds a link to the request action that came before it, which subclasses
 * can read to avoid repeating a command.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MDMResponseAction extends MDMAction {
    private MDMRequestAction<?> previousCommand;

    public MDMResponseAction(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    public abstract byte[] getResponseData() throws IOException;

    public abstract String getContentType();

    public void commandWritten() {
        // subclasses can override this to perform secondary actions when
        // the command is written to a device
    }

    public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        // return false if this command should not be allowed for the specified device / context
        return true;
    }

    @Deprecated
    protected MDMCommandRequest[] getAccompanyingCommands() {
        return new MDMCommandRequest[0];
    }

    /**
     * Pairs each request from the deprecated getAccompanyingCommands with this action's own
     * device; that array is empty by default, so the list is empty unless a subclass overrides it.
     */
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices() {
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<>();
        for(MDMCommandRequest request : getAccompanyingCommands()) {
            commands.add(new Tuple<>(request, getDevice()));
        }
        return commands;
    }

    /**
     * Null by default; subclasses return a different action when one should take precedence.
     */
    public MDMResponseAction getOverrideCommand() {
        return null;
    }

    public void setPreviousMDMRequestAction(MDMRequestAction<?> requestAction) {
        this.previousCommand = requestAction;
    }

    public MDMRequestAction<?> getPreviousMDMRequestAction() {
        return previousCommand;
    }

}
