package com.pelreren.jss.objects.vppservice.retryafter;

import org.apache.log4j.Logger;

/**
 * Handles a {@code Retry-After} header in the VppService by waiting for the prescribed {@code Retry-After} time.
 */
public class WaitToRetryAfterStrategy extends RetryAfterStrategy {


    private static final Logger jamfLog = Logger.getLogger( WaitToRetryAfterStrategy.class );

    /**
     * Waits at or above this limit are refused rather than slept through.
     */
    private final long maxWaitMilliseconds;

    private WaitToRetryAfterStrategy( Integer adminId, long maxWaitMilliseconds ) {
        super( adminId );
        this.maxWaitMilliseconds = maxWaitMilliseconds;
    }

    /**
     * Both factories use a one-minute cap, so a header asking for 60 seconds or more is refused.
     */
    public static WaitToRetryAfterStrategy forAdminId( Integer adminId ) {
        return new WaitToRetryAfterStrategy( adminId, DEFAULT_WAIT_TIME );
    }

    public static WaitToRetryAfterStrategy forNoAdminId(  ) {
        return new WaitToRetryAfterStrategy( null, DEFAULT_WAIT_TIME );
    }

    /**
     * A zero or negative wait retries at once without sleeping.
     */
    @Override
    boolean handleWaitTime( long waitTimeInMilliseconds ) {
        // Only wait and retry when the wait is shorter than the maximum
        boolean retry = waitTimeInMilliseconds < maxWaitMilliseconds;
        try {
            if ( retry && waitTimeInMilliseconds > 0 ) {
                Thread.sleep( waitTimeInMilliseconds );
            }
        } catch ( InterruptedException e ) {
            // The interrupt is logged and reported as no retry; the thread's interrupt flag is not
            // restored here.
            jamfLog.error( "Thread interrupted while waiting to retry", e );
            retry = false;
        }
        return retry;
    }
}
