/*
 * Plain checked exception with no message, outside the JSSException hierarchy, so it carries no
 * status or title.
 */
package com.pelreren.jss.exceptions;

public class UnsupportedImageExtension extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedImageExtension() {
        super();
    }

}
