/*
 * Checked exception raised when paged-query SQL cannot be built from a registration and a request.
 */
package com.pelreren.jss.frontend.paged;

public class PagedObjectFilterException extends Exception {
    private static final long serialVersionUID = -7260212078937697604L;

    public PagedObjectFilterException(String string) {
        super(string);
    }

}
