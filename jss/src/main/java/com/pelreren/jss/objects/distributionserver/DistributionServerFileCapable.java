package com.pelreren.jss.objects.distributionserver;

import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.user.Account;

/**
 * Objects implementing this interface can have files on distribution servers.
 * 
 */
public interface DistributionServerFileCapable
{
    /**
     * The kind of file, as one of the DistributionServerFileType constants.
     */
    public DistributionServerFileType getJDSType();
    
    public DistributionTechnologyInventoryFile getInventoryFile();
    
    public int getID();
    
    public boolean update(Account account);
    
    public String getName();
    
    public boolean isAvailableForDownload();
    
    public String getJSSDownloadURL();
    
    /**
     * MD5 of the JSS contents of this file
     */
    public String getMD5();

    /**
     * set the MD5 hash to hexEncode(MD5) 
     */
    public void setMD5(String md5);

    // Package size value.
    public String getSize();

    /**
     * The size is held as text, the same form that getSize returns.
     */
    public void setSize(String length);
    
    public String getFileName();
}
