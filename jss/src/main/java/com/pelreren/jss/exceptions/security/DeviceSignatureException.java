package com.pelreren.jss.exceptions.security;

import com.pelreren.communication.beans.StatusCode;

/**
 * DeviceSignatureException signals an error in the device signing certificate.
 */
public class DeviceSignatureException extends SecurityException {
    private static final long serialVersionUID = 1L;

    /**
     * Reports a bad device signature under its own status code.
     */
    @Override
    public StatusCode getStatusCode() {
        return StatusCode.InvalidDeviceSignature;
    }
}
