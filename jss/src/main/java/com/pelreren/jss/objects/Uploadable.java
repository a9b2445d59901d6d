package com.pelreren.jss.objects;

import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.user.Account;

/**
 * An interface of something that can be uploaded to a Cloud Distribution Point.
 */
public interface Uploadable {

    /**
     * Progress value for a transfer to a Cloud Distribution Point, tracked apart from the
     * completion flag, which has its own setter.
     */
    void setCloudTransferPercentComplete(int percentComplete);

    int getCurrentCloudTransferPercentComplete();

    boolean isCloudTransferComplete();

    void setCloudTransferComplete(boolean cloudTransferComplete);

    /**
     * The failure is held as a string rather than an exception object.
     */
    String getCloudException();

    void setCloudException(String cloudException);

    void setFileName(String fileName);

    String getFileName();

    FileUploadHolder getFileUploadHolder();

    void setFileUploadHolder(FileUploadHolder fileUploadHolder);

    /**
     * Returns the MD5 checksum of the package (if available)
     *
     * @return the MD5 hash of the package
     */
    String getMD5();

    /**
     * Sets the MD5 checksum of the package (if available)
     *
     * @param md5 the MD5 hash of the package
     */
    void setMD5(String md5);

    /**
     * Returns the size of the package (if available)
     *
     * @return the size of the package
     */
    String getSize();

    /**
     * Sets the size of the package (if available)
     *
     * @param size the size of the package
     */
    void setSize(String size);

    /**
     * Together with getFileType this identifies the stored file; update persists transfer state
     * for the given account.
     */
    int getID();

    DistributionServerFileType getFileType();

    boolean update(Account account);
}
