/*
 * Builds a RemoveMedia MDM command for one book. prepareForDeployment must run first, because it
 * looks up the eBook by the command's profile ID and reports failure when none is found.
 * buildPlist then names the book by store ID for store books or by persistent ID for in-house
 * ones. A ManagedMediaList request accompanies the command.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class RemoveMedia extends MDMResponsePlistAction {

    /**
     * Set only in prepareForDeployment and null before it, in which case buildPlist fails on
     * getType.
     */
    private EBook ebook;

    public RemoveMedia(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setString("MediaType", "Book");
        switch (ebook.getType()) {
            case IBOOKSTORE:
                // The store ID is sent as an integer. An ID that is not decimal digits, or one
                // above the int range such as "123456789012", makes parseInt throw
                // NumberFormatException.
                commandDictionary.setInteger("iTunesStoreID", Integer.parseInt(ebook.getITunesID()));
                break;
            case IN_HOUSE:
                commandDictionary.setString("PersistentID", ebook.getPersistentId());
                break;
            default:
                // Any other book type produces no plist at all rather than one without an
                // identifier key.
                return null;
        }
        return plist;
    }

    @Override
    public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        // The parent's result is kept, so a false from it stays false even when the book is found;
        // a missing book only turns true into false.
        boolean success = super.prepareForDeployment(device, mdmc);
        ebook = EBookHelper.getAnyEBookByID(mdmc.getProfileID());
        if (ebook == null) {
            success = false;
        }
        return success;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.RemoveMedia;
    }

    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        return new MDMCommandRequest[] {
            new MDMCommandRequest(MDMCommand.ManagedMediaList)
        };
    }
}
