/*
 * Exception for a failed plist build; its title is the superclass's localized message, taken from
 * the constructor's text.
 */
package com.pelreren.jss.exceptions.operations;

import com.pelreren.jss.exceptions.JSSException;

public class PlistCreationException extends JSSException {

    private static final long serialVersionUID = 1L;

    public PlistCreationException(String msg) {
        super(msg);
    }

    @Override
    public String getLocalizedTitle() {
        return super.getLocalizedMessage();
    }
}
