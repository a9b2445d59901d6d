/*
 * Authentication failure that reports the DeviceNotFound status code; it can be built with no
 * message or with a message passed up to AuthenticationException.
 */
package com.pelreren.jss.exceptions.authentication;

import com.pelreren.communication.beans.StatusCode;

public class DeviceNotFoundException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public DeviceNotFoundException() {
        super();
    }

    public DeviceNotFoundException(String message) {
        super(message);
    }

    @Override
    public StatusCode getStatusCode() {
        return StatusCode.DeviceNotFound;
    }

}
