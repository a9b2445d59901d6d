/*
 * Authentication failure reporting the InvalidPermissions status code; it is built either without
 * a message or with one handed to AuthenticationException.
 */
package com.pelreren.jss.exceptions.authentication;

import com.pelreren.communication.beans.StatusCode;

public class InvalidPermissionsException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public InvalidPermissionsException() {
        super();
    }

    public InvalidPermissionsException(String message) {
        super(message);
    }

    @Override
    public StatusCode getStatusCode() {
        return StatusCode.InvalidPermissions;
    }

}
