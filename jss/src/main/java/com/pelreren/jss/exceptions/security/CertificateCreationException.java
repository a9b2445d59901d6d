package com.pelreren.jss.exceptions.security;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

/**
 * Thrown in the event that there is an error in creating a certificate.
 */
public class CertificateCreationException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    public CertificateCreationException() {
        super();
    }

    public CertificateCreationException(Throwable cause) {
        super(cause);
    }

    /**
     * Maps certificate creation failures to their own status code for the communication layer.
     */
    @Override
    public StatusCode getStatusCode() {
        return StatusCode.CertificateCreationException;
    }
}
