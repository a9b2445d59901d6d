/*
 * Exception for an MDM operation aimed at an object that cannot take MDM commands; its
 * constructors forward message and cause.
 */
package com.pelreren.jss.exceptions.mdm;

import com.pelreren.jss.exceptions.JSSException;

public class InvalidMDMEndpoint extends JSSException {

    private static final long serialVersionUID = 1L;

    public InvalidMDMEndpoint(String msg) {
        super(msg);
    }

    public InvalidMDMEndpoint(Throwable cause) {
        super(cause);
    }

    public InvalidMDMEndpoint(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Fixed text, so any detail given to a constructor is not part of the title.
     */
    @Override
    public String getLocalizedTitle() {
        return "An MDM operation was attempted on an object that is not AppleMDMCapable.";
    }

}
