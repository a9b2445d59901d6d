/*
 * Gives the same availability answer under a separate command, but requires the request to be
 * signed with a valid signature.
 */
package com.pelreren.jss.client.communication.actions.availability;

import com.pelreren.jss.client.communication.mapping.ActionMapping;

@ActionMapping(command = "com.pelreren.jamf.checkavailabilityverifysignaturerequest")
public class CheckAvailabilityAndValidateSignatureAction extends CheckAvailabilityAction {
    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }
}
