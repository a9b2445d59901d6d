/*
 * Exception for configuration profile failures, built from a message, a cause or both, each
 * forwarded unchanged to JSSException.
 */
package com.pelreren.jss.exceptions.mdm;

import com.pelreren.jss.exceptions.JSSException;

public class ConfigurationProfileException extends JSSException {

    private static final long serialVersionUID = 1L;

    public ConfigurationProfileException(String msg) {
        super(msg);
    }

    public ConfigurationProfileException(Throwable cause) {
        super(cause);
    }

    public ConfigurationProfileException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * The title is whatever the superclass reports as the localized message, so it follows the
     * constructor used.
     */
    @Override
    public String getLocalizedTitle() {
        return super.getLocalizedMessage();
    }

}
