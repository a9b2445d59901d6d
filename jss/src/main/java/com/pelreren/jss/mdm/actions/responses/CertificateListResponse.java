/*
 * Builds the CertificateList command for a device. It takes no parameters, so buildPlist returns
 * the inherited template unchanged and getRequestType supplies CertificateList as the command
 * type.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class CertificateListResponse extends MDMResponsePlistAction {

    public CertificateListResponse(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.CertificateList;
    }
}
