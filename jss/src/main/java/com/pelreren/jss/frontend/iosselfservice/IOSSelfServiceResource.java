package com.pelreren.jss.frontend.iosselfservice;

import com.pelreren.jss.frontend.iosselfservice.xml.MDSSResponse;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

/**
 * A self-service resource first handles a download request for a device, then answers later
 * progress polls; both calls return an MDSSResponse.
 */
public interface IOSSelfServiceResource {


    /**
     * Initiates the download of the resource
     * @param md mobile device being acted on
     * @param username of the user who is making the request
     */
    public MDSSResponse downloadRequested(MobileDevice md, String username);   // download requested

    /**
     * Provide progress monitoring for the resource for the given mobile device
     * @param md mobile device being acted on
     */
    public MDSSResponse downloadMonitor(MobileDevice md, String uuid);   // monitoring message

    /**
     * Get the UID of the resource for use in the Self Service
     */
    public String getUID();

}
