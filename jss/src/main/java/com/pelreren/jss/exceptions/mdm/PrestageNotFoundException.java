/*
 * Checked exception whose message names the device by UDID, so device must be non-null.
 */
package com.pelreren.jss.exceptions.mdm;

import com.pelreren.jss.objects.ManagementShell;

public class PrestageNotFoundException extends Exception {
    public PrestageNotFoundException(ManagementShell device) {
        super(String.format("No prestage found for device %s", device.getUdid()));
    }
}
