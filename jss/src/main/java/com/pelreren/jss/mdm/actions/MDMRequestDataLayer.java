/*
 * Supplies an MDM request's command UUID, error chain and raw text, independent of the request's
 * format.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.mdm.actions.requests.MDMError;

import java.util.Collection;

public interface MDMRequestDataLayer {
    String getCommandUUID();

    Collection<? extends MDMError> getErrorChain();

    String getRawText();
}
