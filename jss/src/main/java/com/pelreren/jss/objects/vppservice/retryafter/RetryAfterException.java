/*
 * Thrown when a recorded Retry-After time is still ahead and the strategy declines to wait.
 */
package com.pelreren.jss.objects.vppservice.retryafter;

import com.pelreren.jss.objects.vppservice.VppServiceException;

public class RetryAfterException extends VppServiceException {

    public RetryAfterException() {
        super( "Retry-After header was present, but was not handled.", false );
    }
}
