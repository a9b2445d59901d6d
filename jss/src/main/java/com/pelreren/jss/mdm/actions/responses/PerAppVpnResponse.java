/*
 * Builds a Settings MDM command that sets the per-app VPN attribute of one managed app. buildPlist
 * starts from the parent's plist template and adds a Settings array under Command holding one
 * ApplicationAttributes item, keyed by the app's bundle ID. Its Attributes dict carries VPNUUID
 * only when the app has a VPN assigned.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

public class PerAppVpnResponse extends MDMResponsePlistAction {

    /**
     * Supplies both the bundle ID and the VPN UUID read in buildPlist, so it must be non-null by
     * the time the plist is built.
     */
    private MobileDeviceApp app = null;

    public PerAppVpnResponse(String commandUUID, AppleMDMCapable device, MobileDeviceApp app) {
        super(commandUUID, device);
        this.app = app;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.Settings;
    }

    @Override
    public Plist buildPlist() {
        Dict configurationDict = new LinkedHashMapDict();
        String vpnUuid = app.getPerAppVpnUUID();
        // "-1" means no VPN, and then the Attributes dict goes out empty: UUID "-1" gives
        // Attributes = {}. A null UUID would throw here.
        if (!vpnUuid.equals("-1")) {
            configurationDict.setString("VPNUUID", vpnUuid);
        }        
        
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        Dict innerCommandDict = new LinkedHashMapDict();
        innerCommandDict.setString("Item", "ApplicationAttributes");
        innerCommandDict.setString("Identifier", app.getBundleID());        
        innerCommandDict.setDict("Attributes", configurationDict);

        Array settingsArray = new ArrayListArray();
        settingsArray.addDict(innerCommandDict);
        commandDictionary.setArray("Settings", settingsArray);
        return plist;
    }
}
