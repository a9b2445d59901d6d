/*
 * Defines what every cloud distribution point connection must do (set up, test, list, upload,
 * cancel or complete an upload, delete, report in-progress uploads) and adds shared behaviour on
 * top. getFileSource turns a deployable file into a download source by joining fixed HTTP server
 * settings with a URL. The URL is built from the subclass's CDN URL, the URL-encoded file name and
 * the query parameters the subclass supplies. The object-based deleteFile looks up the file name
 * stored for a package, mobile device app or e-book ID and hands it to the subclass's name-based
 * deleteFile.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.ServerSettings;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTTPUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Different cloud distribution points all implement a similar core set of functionality.
 * This essentially describes what operations a CDN needs to be able to handle for us
 */
public abstract class CloudDistributionPointConnection implements FileDistributionSource {
    private static final org.apache.log4j.Logger jamfLog = Logger.getLogger(CloudDistributionPointConnection.class);

    /**
     * The helper's sanity check calls this only after testConnection has returned false, so it
     * must be able to re-establish a connection that is already set up.
     */
    public abstract boolean initialize();

    public abstract boolean testConnection();

    public abstract List<CloudDistributionPointFileInfo> getDirectoryListing();

    public abstract CloudDistributionPointFileInfo getFileInfo(String fileName);

    public abstract boolean uploadFileAsync(String filename, long sizeInBytes, InputStream inputStream, Uploadable source, FileSavedNotifiable notifiable);

    public abstract boolean uploadFileSynchronous(String filename, long sizeInBytes, InputStream inputStream, Uploadable source, FileSavedNotifiable notifiable);

    public abstract boolean cancelUpload(String filename);

    public abstract boolean completeUpload(String filename);

    public abstract String getCdnURL();

    public abstract String getTypeDisplay();

    public abstract boolean deleteFile(String name);

    public abstract CloudDistributionPoint getCloudDistributionPoint();

    /**
     * Returns a new settings object on each call, with ID 0, plain HTTP and no authorization.
     */
    protected ServerSettings getServerSettings() {
        ServerSettings ss = new ServerSettings();
        ss.setId(0);
        ss.setDisplayName("Cloud Distribution Point");
        ss.setConnectionType(ServerSettings.ConnectionType.HTTP);
        ss.setAuthType(ServerSettings.AuthorizationType.none);
        ss.setType(DistributionTechnologyType.CloudDistributionPoint);
        return ss;
    }

    @Override
    public FileSource getFileSource(DeployableFile obj) {
        // Scripts get no cloud download source, so callers must handle a null result.
        if (obj.getDeployableFileType() == DeployableFile.DeployableFileType.Script) {
            return null;
        }
        FileSource fs = new FileSource();
        fs.serverSettings = getServerSettings();
        // The URL is the CDN base, a slash, the encoded name and then whatever
        // HTTPUtils.createParameterList builds from getParameters. For example, base B and file "a
        // b.pkg" give B + "/" + the encoded form of "a b.pkg" + the query string.
        fs.fullUrl = getCdnURL() + "/" + EncodingUtils.urlEncode(obj.getDeployableFileName())+HTTPUtils.createParameterList(getParameters(obj));
        return fs;
    }

    /**
     * Subclass hook giving the query parameters to append to each download URL built in
     * getFileSource.
     */
    protected abstract Map<String, String> getParameters(DeployableFile deployableFile);

    /**
     * Only the package, mobile device app and e-book types are looked up. Any other type, or an ID
     * that finds no object, leaves the name null, so nothing is sent to the CDN and false is
     * returned.
     */
    public boolean deleteFile(DistributionServerFileType fileType, int objectId) {
        String filename = null;
        switch (fileType) {
            case PACKAGE:
                com.pelreren.jss.objects.packages.Package p = PackageHelper.getPackageByID(objectId);
                if (p != null) {
                    filename = p.getFileName();
                }
                break;
            case MOBILE_DEVICE_APP:
                MobileDeviceApp mdApp = MobileDeviceAppHelper.getMobileDeviceAppByID(objectId);
                if (mdApp != null) {
                    filename = mdApp.getFileName();
                }
                break;
            case EBOOK:
                EBook ebook = EBookHelper.getEBookByID(objectId);
                if (ebook != null) {
                    filename = ebook.getFileName();
                }
                break;
        }
        // A null name ends in a debug log and false. Otherwise the result is whatever the
        // subclass's delete by name reports.
        if (filename != null) {
            return deleteFile(filename);
        } else {
            jamfLog.debug("Skipping delete. Could not find filename for object");
        }
        return false;
    }

    public abstract List<CloudDistributionUpload> getInProgressUploads();

    public abstract void performPostInventoryTasks();
}
