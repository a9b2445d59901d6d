/*
 * Base for distribution server errors, with only a default constructor and a fixed title that
 * ParentCycleException inherits.
 */
package com.pelreren.jss.exceptions.operations;

import com.pelreren.jss.exceptions.JSSException;

public class DistributionServerException extends JSSException {

    private static final long serialVersionUID = 1L;

    @Override
    public String getLocalizedTitle() {
        return "An error occured with a distribtion server";
    }
}
