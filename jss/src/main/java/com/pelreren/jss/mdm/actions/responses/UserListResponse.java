/*
 * Produces the UserList command plist from the shared template, adding nothing but the request
 * type.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class UserListResponse extends MDMResponsePlistAction
{
    public UserListResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.UserList;
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDict = plist.getDict().getDict("Command");
        // RequestType is written explicitly into the Command dictionary on top of the template,
        // using the same name as the enum constant returned by getRequestType.
        commandDict.setString("RequestType", "UserList");
        return plist;
    }
}
