/*
 * Handles a device's reply to the managed-media-list MDM command. loadPlist collects each
 * dictionary in the "Books" array as an InstalledEBook, and processUpdate, for iOS devices only,
 * reloads the stored device and runs updateMediaList. That method replaces the device's installed
 * ebooks with the report, re-queues InstallMedia commands with a growing delay for in-house books
 * still pending but reported uninstalled, records the reported state of every other known book in
 * the ebook deployment queue, and saves the device.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookDeployment;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledEBook;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManagedMediaListRequest extends InventoryResponse {
    /**
     * Filled by loadPlist and read through getReportedBooks, so loadPlist must run before
     * updateMediaList.
     */
    private List<InstalledEBook> reportedBooks;

    public ManagedMediaListRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
        boolean success = false;
        switch (getDevice().getManageableType()) {
            case IOS: {
                MobileIOSDevice md = MobileIOSDeviceHelper.getInstance().getDevice(getDevice().getID());
                success = updateMediaList(md);
                break;
            }
            default:
                break; //no-op
        }
        return success;
    }

    @Override
    public MDMCommand getMDMCommand() {
        return MDMCommand.ManagedMediaList;
    }

    protected List<InstalledEBook> getReportedBooks() {
        return reportedBooks;
    }

    @Override
    public void loadPlist(Plist plist) {
        super.loadPlist(plist);
        reportedBooks = new ArrayList<InstalledEBook>();
        // Items in the array that are not dictionaries are skipped without a warning.
        for (Object book : plist.getDict().getArray("Books")) {
            if (book instanceof Dict) {
                reportedBooks.add(new InstalledEBook((Dict) book));
            }
        }
    }


    /**
     * The installed ebooks are overwritten with the report first; the loop below then works
     * through the same reported list one book at a time.
     */
    public boolean updateMediaList(MobileIOSDevice device) {
        device.setInstalledEBooks(getReportedBooks());

        //create new install media commands as necessary under the following conditions
        //if the device is scheduled to get an ebook but has not yet downloaded the book.
        //we check EBookDeploymentQueue for retries
        for (InstalledEBook installed : getReportedBooks()) {
            EBook ebook = EBookHelper.getEBookByInstalledEBook(installed);
            boolean delayed = false;
            // A book is delayed only when a pending non-bookstore entry has the same persistent
            // ID, the report says UNINSTALLED, and the ebook is known and in-house.
            for (InstalledEBook pending : device.getPendingEBooks()) {
                if (!pending.isBookstore() && pending.getPersistantId().equals(installed.getPersistantId()) &&
                        installed.getManagedState() == InstalledEBook.ManagementState.UNINSTALLED
                        && ebook != null && ebook.isInHouse()) {
                    // Ensure we have a delay entry inserted into EBookDeploymentQueue (current state)
                    // Make sure we don't go above our max delay time.
                    EBookDeployment bookDeployment = EBookDeployment.getStatusForEBookDeploymentQueue(device.getId(), ebook.getID());
                    int delaySeconds = bookDeployment.getDelay();
                    // Backoff: a book already DELAYED doubles its stored delay, capped at 604800
                    // seconds; any other state restarts at 60. For example 60 becomes 120 then
                    // 240, and a stored 400000 doubles to 800000 and is cut to 604800.
                    switch(bookDeployment.getState()) {
                        case DELAYED: {
                            delaySeconds *= 2;
                            if(delaySeconds > 604800)
                                delaySeconds = 604800;
                            break;
                        }
                        default: {
                            delaySeconds = 60;
                            break;
                        }
                    }
                    // The new DELAYED state and delay are stored before queuing, so the next
                    // report reads this delay as the base for doubling.
                    EBookDeployment.updateStatusForEBookDeploymentQueue(device.getID(), ebook.getID(), InstalledEBook.ManagementState.DELAYED, delaySeconds);

                    MobileDeviceManagementCommand installMedia = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                    installMedia.setCommand(MDMCommand.InstallMedia);
                    installMedia.setProfileID(ebook.getID()); //the profile ID carries the ebook ID

                    // The command is queued for this one device and scheduled with the same delay
                    // that was stored.
                    MDMHelper.addToQueue(installMedia, CollectionUtils.arrayListWithObjects(device), delaySeconds);
                    delayed = true;
                }
            }
            // Update EBookDeploymentQueue implicitly
            if (ebook != null && !delayed) {
                // Known books that were not delayed get their reported managed state recorded,
                // with -1 passed in place of a delay; books with no matching EBook are skipped.
                EBookDeployment.updateStatusForEBookDeploymentQueue(device.getID(), ebook.getID(), installed.getManagedState(),  -1);
            }
        }
        // With an update pending only the ebook data is saved; otherwise MDM_RECALCULATE is
        // requested as well.
        if (isUpdatePending()) {
            return device.update(null, CRUDHelper.UpdateCriteria.EBOOKS);
        } else {
            return device.update(null, CRUDHelper.UpdateCriteria.EBOOKS, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
        }
    }

}
