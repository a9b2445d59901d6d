/*
 * Reads an optional properties file at the WEB-INF/jamf_cloud path, resolved through ServerUtils,
 * and wraps its JSS_Id value in a JAMFCloudData. The static factory returns null when there is no
 * server context, when the file is absent, or when reading it fails.
 */
package com.pelreren.jss.objects.cloud;

import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.tika.io.IOUtils;

/**
 * This class will be used to grab value from an optional properties file that
 * may be uploaded with the jss war. 
 */
public class JAMFCloudData {

    private static final Logger jamfLog = Logger.getLogger(JAMFCloudData.class);

    private static final String jssID = "JSS_Id";
    public static final String HOSTED_FLAG = "WEB-INF/jamf_cloud";
    String jssId;

    public String getJssId() {
        return jssId;
    }

    public void setJssId(String jssId) {
        this.jssId = jssId;
    }

    public static JAMFCloudData getDefaultData() {
        JAMFCloudData data = null;
        FileInputStream fis = null;

        if (ServerUtils.getContext() != null) {
            File f = new File(ServerUtils.getPathOfFile(HOSTED_FLAG));
            if (f.exists()) {
                try {
                    fis = new FileInputStream(f);
                    Properties properties = new Properties();
                    properties.load(fis);
                    data = new JAMFCloudData();
                    // getProperty gives null when the key is missing, so a file without JSS_Id
                    // still yields a non-null object with a null id.
                    data.setJssId(properties.getProperty(jssID));
                } catch (Exception e) {
                    jamfLog.error("Cloud Hosted: Error reading properties file", e);
                    // The finally block still runs on this return, so the stream is closed before
                    // null reaches the caller.
                    return null;
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return data;
    }
}
