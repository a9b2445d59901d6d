/*
 * Holds one focus action's commands: a primary command plus auxiliary commands, each wrapped with
 * its delay.
 */
package com.pelreren.jss.client.communication.focus;

import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommandDelayWrapper;

import java.util.ArrayList;
import java.util.List;

public class CasperFocusCommandSet
{
    private MobileDeviceManagementCommandDelayWrapper primaryCommand;
    /**
     * Starts as an empty list, so builders can append without a null check. The getter returns
     * this list itself rather than a copy.
     */
    private List<MobileDeviceManagementCommandDelayWrapper> auxCommands = new ArrayList<MobileDeviceManagementCommandDelayWrapper>();

    public MobileDeviceManagementCommandDelayWrapper getPrimaryCommand() {return primaryCommand;}

    public void setPrimaryCommand(MobileDeviceManagementCommandDelayWrapper primaryCommand) {this.primaryCommand = primaryCommand;}

    public List<MobileDeviceManagementCommandDelayWrapper> getAuxCommands() {return auxCommands;}

    public void setAuxCommands(List<MobileDeviceManagementCommandDelayWrapper> auxCommands) {this.auxCommands = auxCommands;}
}
