/*
 * Exception for failed file uploads to a distribution technology, built from a message with an
 * optional cause.
 */
package com.pelreren.jss.exceptions.operations;

import com.pelreren.jss.exceptions.JSSException;

public class DistributionTechnologyFileUploadException extends JSSException {
    private static final long serialVersionUID = 1L;

    public DistributionTechnologyFileUploadException(String msg) {
        super(msg);
    }

    public DistributionTechnologyFileUploadException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Yields no title; the detail lives only in the message given to the constructor.
     */
    @Override
    public String getLocalizedTitle() {
        return null;
    }

}
