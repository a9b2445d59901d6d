package com.pelreren.jss.objects.vppservice.retryafter;

/**
 * Handles a {@code Retry-After} header in the VppService by never waiting; {@link #handleWaitTime(long)} always
 * reports that no retry should be made.
 */
public class NonBlockingRetryAfterStrategy extends RetryAfterStrategy {

    /**
     * Passing null means this strategy never records or reads a shared Retry-After time, so it
     * neither blocks nor is blocked by other admins.
     */
    public NonBlockingRetryAfterStrategy() {
        super( null ); // No need for adminId here since we never wait.
    }

    @Override
    boolean handleWaitTime( long waitTime ) {
        // Returning false makes handle503Response report no retry, and makes
        // handleExistingRetryAfterTime throw while a recorded time is still in the future.
        return false;
    }

}
