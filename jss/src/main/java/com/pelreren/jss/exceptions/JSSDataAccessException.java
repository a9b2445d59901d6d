/*
 * Abstract base for data-access failures that always wrap a cause; subclasses supply only
 * getLocalizedTitle.
 */
package com.pelreren.jss.exceptions;

public abstract class JSSDataAccessException extends JSSException {

    private static final long serialVersionUID = 5392205444476365650L;

    public JSSDataAccessException(Throwable t) {
        super(t);
    }

}
