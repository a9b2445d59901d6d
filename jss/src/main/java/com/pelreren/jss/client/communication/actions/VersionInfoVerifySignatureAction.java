/*
 * Returns the same version-info response under a separate command, but requires the request to
 * carry a valid signature.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.jss.client.communication.mapping.ActionMapping;

@ActionMapping(command = "com.pelreren.jamf.versioninfoverifysignaturerequest")
public class VersionInfoVerifySignatureAction extends VersionInfoAction {
    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }
}
