/*
 * Asks a device to delete a named user, optionally forcing it, and queues a UserList command to
 * the same device alongside it.
 */
package com.pelreren.jss.mdm.actions.responses.shared;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;

public class DeleteUserResponse extends MDMResponsePlistAction
{
    /**
     * Package-private fields set once by the constructor and copied straight into the Command
     * dictionary.
     */
    String userName;
    boolean force;

    public DeleteUserResponse(String commandUUID, AppleMDMCapable device, String userName, boolean force)
    {
        super(commandUUID, device);
        this.userName = userName;
        this.force = force;
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.DeleteUser;
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setString("UserName", userName);
        // force is always written, so ForceDeletion is sent as false too rather than being left
        // out.
        commandDictionary.setBool("ForceDeletion", force);

        return plist;
    }

    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices()
    {
        // The UserList request is placed first, followed by whatever the base class adds, so this
        // extends the inherited accompanying commands rather than replacing them.
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<Tuple<MDMCommandRequest, AppleMDMCapable>>();
        commands.add(new Tuple<MDMCommandRequest, AppleMDMCapable>(new MDMCommandRequest(MDMCommand.UserList), getDevice()));
        commands.addAll(super.getAccompanyingCommandsDevices());
        return commands;
    }
}
