/*
 * Adapts a client-communication RequestContent to MDMRequestDataLayer. The command UUID comes from
 * the Android check-in data, a non-OK status becomes a one-element error chain, and raw text is
 * not supported.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.utils.JAMFCommUtils;

import java.util.Collection;
import java.util.LinkedList;

public class MDMRequestClientCommLayer implements MDMRequestDataLayer {
    /**
     * Error domain set on every error this layer builds.
     */
    private static final String clientCommErrorDomain = "com.pelreren.mdm.client.error";
    private RequestContent requestContent;

    public MDMRequestClientCommLayer(RequestContent rc) {
        this.requestContent = rc;
    }

    @Override
    public String getCommandUUID() {
        return requestContent.getCommandData().getAndroidCheckin().getUuid();
    }

    @Override
    public Collection<? extends MDMError> getErrorChain() {
        // Returns an empty list when there is no status or the status is StatusOK. Otherwise it
        // returns one error whose first two arguments both carry the status message and whose code
        // is the integer form of the status code.
        Collection<MDMError> output = new LinkedList<>();
        Status status = requestContent.getStatus();

        if (status == null) {
            return output;
        }

        if (status.getCode() == StatusCode.StatusOK) {
            return output;
        }

        MDMError error = new MDMError(status.getMessage(), status.getMessage(), clientCommErrorDomain, JAMFCommUtils.getStatusCodeInt(status.getCode()));

        output.add(error);

        return output;
    }

    @Override
    public String getRawText() {
        // Any call fails, so callers using this layer must not ask for raw text.
        throw new UnsupportedOperationException("Not implemented");
    }
}
