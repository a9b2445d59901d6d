/*
 * Checked throwable carrying only a message, extending Throwable directly rather than Exception.
 */
package com.pelreren.jss.audit.exception;

public class IllegalParameterException extends Throwable {
    private static final long serialVersionUID = 1L;

    public IllegalParameterException(String s) {
        super(s);
    }

}
