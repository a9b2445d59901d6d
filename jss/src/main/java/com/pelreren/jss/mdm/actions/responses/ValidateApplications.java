/*
 * Sends a ValidateApplications command with no keys beyond the template. It also asks for an
 * InstalledApplicationList command to the same device to go alongside it.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.google.common.collect.Lists;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.Tuple;

import java.util.List;

public class ValidateApplications extends MDMResponsePlistAction
{
    public ValidateApplications(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.ValidateApplications;
    }

    @Override
    public Plist buildPlist()
    {
        return createPlistTemplate();
    }

    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices()
    {
        // The list holds exactly one pair and does not include the base class's accompanying
        // commands, unlike DeleteUserResponse, so it replaces them rather than extending them.
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = Lists.newArrayList();
        commands.add(new Tuple<MDMCommandRequest, AppleMDMCapable>(new MDMCommandRequest(MDMCommand.InstalledApplicationList), getDevice()));
        return commands;
    }
}
