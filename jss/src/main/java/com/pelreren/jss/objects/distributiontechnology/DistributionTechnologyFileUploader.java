/*
 * Coordinates uploading one object's file to each configured host: a cloud distribution point, a
 * distribution server, or both. The constructor picks the uploaders. doUpload runs them on the
 * thread pool after clearing any stored copy. Each completion is counted in uploadComplete, which
 * deletes the temporary upload item once the count reaches the number of uploaders.
 * sendFailureEmail is the shared failure path the uploaders call.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.usernotification.UserNotificationService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DistributionTechnologyFileUploader
{
    private Uploadable targetObject;
    private List<GenericFileUploader> uploaders;
    /**
     * Atomic so that completions reported from the asynchronous callbacks are all counted.
     */
    private AtomicInteger completedCount;

    /**
     * If a cloud distribution point AND a JDS are configured, DistributionTechnologyFileUploader enables simultaneous
     * file uploading from the JSS to those file hosts. Given a crud objects with a file field, attempt upload that file
     * to all configured file hosts.
     *
     * @param targetObject implements the crud and uploadable interface. Must have existing UploadHolder and an object
     *                     whose getID() is not -1
     */
    public DistributionTechnologyFileUploader(Uploadable targetObject)
    {
        this.targetObject = targetObject;

        // The null checks come before the ID check because getID would throw on a null target.
        if (targetObject == null || this.targetObject.getFileUploadHolder() == null) {
            throw new IllegalArgumentException(
                "DistributionTechnologyFileUploader requires a file with a valid FileUploadHolder.");
        }
        if (targetObject.getID() == -1) {
            throw new IllegalArgumentException(
                "DistributionTechnologyFileUploader requires an existing CRUDObject");
        }
        completedCount = new AtomicInteger(0);
        uploaders = new LinkedList<GenericFileUploader>();

        // The cloud uploader is added when the cloud point is the master technology or is
        // configured with REPLICATE_ALL, and the null checks guard each step of that lookup chain.
        if (CloudDistributionPointHelper.isMasterDistributionTechnology()) { // Delegate to cloud
            uploaders.add(new CloudUploader(this));
        } else if (CloudDistributionPointHelper.getCloudDistributionPoint() != null &&
            CloudDistributionPointHelper.getCloudDistributionPoint().getCloudDistributionPoint() != null &&
            CloudDistributionPointHelper.getCloudDistributionPoint().getCloudDistributionPoint()
                .getReplicationType() == CloudDistributionPoint.ReplicationType.REPLICATE_ALL) {

            uploaders.add(new CloudUploader(this));
        }
        // Both branches add the same uploader, so a distribution server uploader is added whenever
        // the server side is master or a root server exists, and with both hosts set up the list
        // holds two uploaders.
        if (DistributionServerHelper.isMasterDistributionTechnology()) { // Delegate to master JDS
            uploaders.add(new DistributionServerUploader(this));
        } else if (DistributionServerHelper.getRootDistributionServer() != null) {
            uploaders.add(new DistributionServerUploader(this));
        }
    }

    public void doUpload()
    {
        ThreadPool.submit(new PriorityRunnable()
        {
            @Override
            public void run()
            {
                doUploadHelper();
            }
        });
    }

    private void doUploadHelper()
    {
        // With no uploaders, uploadComplete is called once: the count becomes 1, which is at least
        // the list size of 0, so the uploaded item is deleted straight away.
        if (uploaders.size() > 0) {
            initialCleanup();
            for (GenericFileUploader u : uploaders) {
                // Uploaders start in list order, with cloud first, and once the pool signals it
                // should not continue, the remaining ones are not started.
                if (!ThreadPool.shouldNotContinue()) {
                    u.doUpload();

                } else {
                    break;
                }
            }
        } else {
            uploadComplete();
        }
    }

    private void initialCleanup()
    {
        // Runs once, before any uploader starts, and removes the stored file and any pending
        // ADDFILE commands for this ID and type so the new upload replaces them.
        DownloadableFile.deleteFile(targetObject.getID(), targetObject.getFileType());
        DistributionServerCommandQueue.removePendingAddCommands(targetObject.getID(), targetObject.getFileType());
    }

    public void uploadComplete()
    {
        // With two uploaders, the first call makes the count 1 and keeps the item, and the second
        // makes it 2 and deletes it. The refresh below runs on every call.
        if ((completedCount.incrementAndGet() >= uploaders.size())) {
            targetObject.getFileUploadHolder().getFileItem().delete();
        }
        new DistributionServerHelper().refresh();
    }

    protected Uploadable getTargetObject()
    {
        return targetObject;
    }

    public static void sendFailureEmail(final String fileName, final String errorMessage)
    {
        // Recipients are users subscribed to FILE_UPLOAD_FAILED who can read either cloud
        // distribution points or distribution servers, and the privilege names come from fresh
        // instances of those objects.
        final String cloudReadPriv = new CloudDistributionPoint().getPrivilegeRead();
        final String dsReadPriv = new DistributionServer().getPrivilegeRead();

        List<Account> allUsers = AccountHelper.getUsersForNotificationEvent(UserNotifications.UserNotificationEvent.FILE_UPLOAD_FAILED);
        List<Account> users = new LinkedList<Account>();

        for (Account u : allUsers) {
            if (u.isPrivileged(cloudReadPriv) || u.isPrivileged(dsReadPriv)) {
                users.add(u);
            }
        }

        UserNotificationService.notify(users, new UserNotificationService.UserNotificationCallback()
        {
            @Override
            public String getSubject()
            {
                return "JDS/Cloud File Upload Failure";
            }

            @Override
            public String getMessage()
            {
                return "The file \"" + fileName + "\" has failed to upload to either a JDS or Cloud Distribution Point"
                    + " for the following reason: " + errorMessage + ". Please see the PelreRenServer.log for "
                    + "more details.";
            }
        });
    }
}
