/*
 * Builds the InstallMedia command for an e-book, with keys chosen by where the book comes from:
 * in-house books send a media URL plus descriptive metadata, store books send only their store ID.
 * buildPlist returns null instead of a plist when no URL can be found or the book is of neither
 * kind. A ManagedMediaList request for the same book accompanies the command.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.FileSourceHelper;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InstallMedia extends MDMResponsePlistAction {

    private static final Logger jamfLog = Logger.getLogger(InstallMedia.class);
    private final EBook ebook;

    public InstallMedia(String commandUUID, AppleMDMCapable device, EBook ebook) {
        super(commandUUID, device);
        this.ebook = ebook;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDict = plist.getDict().getDict("Command");

        if (ebook.isInHouse()) {
            // Books on the distribution server use the first source from the list built for this
            // device; other hosting uses the URL stored on the book.
            if (ebook.getHostingLocation() == EBook.HOSTED_IN_DISTRIBUTION_SERVER) { // builtin hosting
                List<FileDistributionSource.FileSource> sources = FileSourceHelper.createDistributionSourcesList((MobileDeviceShell) getDevice(), ebook);
                // A null or empty source list returns null, so no command plist is produced.
                if (sources == null || sources.isEmpty()) return null;
                commandDict.put("MediaURL", sources.get(0).fullUrl);
            } else {
                commandDict.put("MediaURL", ebook.getUrl());
            }
            commandDict.put("MediaType", "Book");
            // Kind, Version and Author are optional and each is left out when unknown or blank,
            // whereas PersistentID and Title are always written.
            if (ebook.getKind() != EBook.Kind.UNKNOWN) {
                commandDict.put("Kind", ebook.getKind().getApiValue());
            }
            commandDict.put("PersistentID", ebook.getPersistentId());
            if (!StringUtils.isBlank(ebook.getVersion())) {
                commandDict.put("Version", ebook.getVersion());
            }
            if (!StringUtils.isBlank(ebook.getAuthor())) {
                commandDict.put("Author", ebook.getAuthor());
            }
            commandDict.put("Title", ebook.getName());
        } else if (ebook.isIBookstore()) {
            // The store ID must be numeric, or parseLong throws NumberFormatException.
            commandDict.put("iTunesStoreID", Long.parseLong(ebook.getITunesID()));
            commandDict.put("MediaType", "Book");
        } else {
            jamfLog.error("Unknown type of ebook");
            return null;
        }
        return plist;
    }

    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        return new MDMCommandRequest[] { new MDMCommandRequest(MDMCommand.ManagedMediaList, ebook) };
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.InstallMedia;
    }
}
