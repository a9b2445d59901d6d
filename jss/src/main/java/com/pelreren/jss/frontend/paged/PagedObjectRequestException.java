/*
 * Checked exception whose message names the parameter problem that stopped a paged request.
 */
package com.pelreren.jss.frontend.paged;

public class PagedObjectRequestException extends Exception {
    private static final long serialVersionUID = -1061066125680354172L;

    public PagedObjectRequestException(String string) {
        super(string);

    }
}
