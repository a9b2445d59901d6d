/*
 * Turns one of eight enable/disable MDMCommand values into a single Settings item (VoiceRoaming,
 * DataRoaming, DiagnosticSubmission or AppAnalytics) with an Enabled flag. It builds that item
 * into a Settings command plist and asks for a DeviceInformation command for the same device
 * alongside it.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;

public class ManagedSettingsResponse extends MDMResponsePlistAction
{
    /**
     * Set only by the constructor's mapping; it stays null for any command outside the eight
     * handled values.
     */
    private String item = null;
    private boolean enabled = false;

    /**
     * For example, SettingsDisableDataRoaming gives item "DataRoaming" and enabled false. Any
     * other command, or null, leaves item null and enabled false, and buildPlist would then write
     * a null Item.
     */
    public ManagedSettingsResponse(String commandUUID, AppleMDMCapable device, MDMCommand command)
    {
        super(commandUUID, device);

        if(command == MDMCommand.SettingsEnableVoiceRoaming)
        {
            item = "VoiceRoaming";
            enabled = true;
        }
        else if(command == MDMCommand.SettingsDisableVoiceRoaming)
        {
            item = "VoiceRoaming";
            enabled = false;
        }
        else if(command == MDMCommand.SettingsEnableDataRoaming)
        {
            item = "DataRoaming";
            enabled = true;
        }
        else if(command == MDMCommand.SettingsDisableDataRoaming)
        {
            item = "DataRoaming";
            enabled = false;
        }
        else if(command == MDMCommand.SettingsEnableDiagnosticSubmission)
        {
            item = "DiagnosticSubmission";
            enabled = true;
        }
        else if(command == MDMCommand.SettingsDisableDiagnosticSubmission)
        {
            item = "DiagnosticSubmission";
            enabled = false;
        }
        else if(command == MDMCommand.SettingsEnableAppAnalytics)
        {
            item = "AppAnalytics";
            enabled = true;
        }
        else if(command == MDMCommand.SettingsDisableAppAnalytics)
        {
            item = "AppAnalytics";
            enabled = false;
        }
    }

    @Override public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDict = plist.getDict().getDict("Command");

        //Wrap setting param in another array for plist format
        Array array = new ArrayListArray();
        // The dict is created through the plist and holds the Item name plus the Enabled flag from
        // the constructor.
        Dict dict = plist.createDict();
        dict.setString("Item", item);
        dict.setBool("Enabled", enabled);
        array.addDict(dict);
        commandDict.setArray("Settings", array);

        return plist;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.Settings;
    }

    /**
     * Returns a new list with exactly one entry on each call.
     */
    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices()
    {
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<>();
        // Pairs a DeviceInformation request with this action's device, so that device is queried
        // alongside the Settings change.
        commands.add(new Tuple(new MDMCommandRequest(MDMCommand.DeviceInformation), getDevice()));

        return commands;
    }
}
