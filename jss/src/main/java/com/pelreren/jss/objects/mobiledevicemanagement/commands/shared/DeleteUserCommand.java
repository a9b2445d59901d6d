/*
 * Builds an MDM command that deletes a named user from a mobile device, with a flag to force the
 * deletion. The three-argument constructor first chains to the type constructor, which sets the
 * command kind. It then adds the device and attaches attributes that carry the user name and the
 * force flag. create passes the command to DeleteUserCommandHelper, which queues it for the
 * command's devices, and getPrivilege ties it to the shared-mode privilege.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands.shared;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

public class DeleteUserCommand extends MobileDeviceManagementCommand {
    public DeleteUserCommand() {
        super();
        setCommand(MDMCommand.DeleteUser);
    }

    public DeleteUserCommand(MDMCapableType mdmType) {
        super(mdmType);
        setCommand(MDMCommand.DeleteUser);
    }

    public DeleteUserCommand(MobileDevice device, String userName, boolean forceDelete) {
        // Chaining sets the command kind to DeleteUser before the device and attributes are added,
        // using the device's own MDM capable type.
        this(device.getMDMCapableType());
        addDevice(device);

        // A fresh attributes object replaces any set earlier, so only the user name and the force
        // flag go with this command.
        MDMCommandAttributes attributes = new MDMCommandAttributes();
        attributes.setDeleteUserName(userName);
        attributes.setDeleteUserForce(forceDelete);
        setCommandAttributes(attributes);
    }

    /**
     * Saves this command to the database
     *
     * @param user the user account for validation
     * @return true if successful or false if not
     */
    @Override
    public boolean create(Account user) {
        DeleteUserCommandHelper helper = new DeleteUserCommandHelper();
        // Success means the helper queued the command for at least one device.
        boolean createSuccessful = helper.create(this, user);
        return createSuccessful;
    }

    @Override
    public Privilege getPrivilege() {
        return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_SHARED_MODE;
    }
}
