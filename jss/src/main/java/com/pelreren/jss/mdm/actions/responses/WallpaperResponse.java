/*
 * Builds a Settings command carrying a single Wallpaper item whose image bytes come from a stored
 * icon. The icon is looked up by id in prepareForDeployment, so that call must come before
 * buildPlist, which reads the image without checking it.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

public class WallpaperResponse extends MDMResponsePlistAction
{
    /**
     * Passed through unchanged as the item's Where integer.
     */
    private int where;
    private int iconId;
    private Icon image;

    public WallpaperResponse(String commandUUID, AppleMDMCapable device, int iconId, int where)
    {
        super(commandUUID, device);
        this.iconId = iconId;
        this.where = where;
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        Dict innerCommandDict = new LinkedHashMapDict();
        innerCommandDict.setString("Item", "Wallpaper");
        // image is null until prepareForDeployment has run, so buildPlist depends on that call
        // having found the icon.
        innerCommandDict.setData("Image", image.getContents());
        innerCommandDict.setInteger("Where", where);

        Array settingsArray = new ArrayListArray();
        settingsArray.addDict(innerCommandDict);
        commandDictionary.setArray("Settings", settingsArray);
        return plist;
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.Settings;
    }

    @Override
    public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc)
    {
        boolean prepared = super.prepareForDeployment(device, mdmc);
        image = IconHelper.getIconByID(iconId);
        // Preparation fails when either the base step fails or no icon exists for iconId; the
        // lookup still runs even if the base step already failed.
        prepared &= image != null;

        return prepared;
    }
}
