package com.pelreren.jss.objects.vppservice.retryafter;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * This is an implementation of the strategy pattern to handle the 'Retry-After' header that may be returned by one of
 * the VPP services in the event a 503 is returned.
 * This handles this by updating an internal map of adminIds and the 'Retry-After' time tied to that adminId wherever it
 * gets instantiated and {@link #handleWaitTime(long)} needs to be implemented by any subclass that implements it.
 */
public abstract class RetryAfterStrategy {

    /**
     * Key = adminId, Value = "Retry-After" time to which to wait until.
     */
    private static final ConcurrentHashMap<Integer, Long> retryAfterTimeForAdminId = new ConcurrentHashMap<>();
    /**
     * Used as the wait when a 503 carries no Retry-After header, and by WaitToRetryAfterStrategy
     * as its maximum wait.
     */
    protected static final int DEFAULT_WAIT_TIME = 1000 * 60; // 1 Minute
    private final Integer adminId;

    public RetryAfterStrategy( Integer adminId ) {
        this.adminId = adminId;
    }

    /**
     * Returns true if the caller should retry now; implementations may block before returning.
     */
    abstract boolean handleWaitTime( long waitTime );

    /**
     * This gets called on a 503, records the 'Retry-After' time, then returns the result of
     * {@link #handleWaitTime(long)}.
     */
    public final boolean handle503Response( HttpMethod requestMethod, long currentTimeInMillis ) {
        // The lookup must come before recording, since the recorded time is derived from this
        // header.
        final Header retryAfterHeader = requestMethod.getResponseHeader( "Retry-After" );
        final long waitTime = getWaitTime( currentTimeInMillis, retryAfterHeader );

        // Recorded before handleWaitTime so other strategies for the same admin see the new time
        // even while this one sleeps.
        updateRetryAfterTimeForAdminId( currentTimeInMillis + waitTime );

        return handleWaitTime( waitTime );
    }

    /**
     * A missing header falls back to one minute, for example a current time of 1,000,000 ms
     * records 1,060,000 ms.
     */
    private long getWaitTime( long currentTimeInMillis, Header retryAfterHeader ) {
        final long waitTime;
        if ( retryAfterHeader == null ) {
            waitTime = DEFAULT_WAIT_TIME;
        } else {
            waitTime = getWaitTimeFromHeader( currentTimeInMillis, retryAfterHeader );
        }
        return waitTime;
    }

    /**
     * The date form is tried first; only a date parse failure falls back to seconds, so a value
     * that is neither throws NumberFormatException to the caller.
     */
    private long getWaitTimeFromHeader( long currentTimeInMillis, Header retryAfterHeader ) {
        long waitTime;
        try {
            waitTime = getWaitTimeFromDate( currentTimeInMillis, retryAfterHeader );
        } catch ( DateParseException e ) {
            // Not a date, so the header holds a number of seconds
            waitTime = Long.parseLong( retryAfterHeader.getValue() ) * 1000;
        }
        return waitTime;
    }

    /**
     * A date in the past gives a negative wait, which the future check and the wait strategy treat
     * as no wait.
     */
    private long getWaitTimeFromDate( long currentTimeInMillis, Header retryAfterHeader ) throws DateParseException {
        Date d = DateUtil.parseDate( retryAfterHeader.getValue() );
        return d.getTime() - currentTimeInMillis;
    }

    /**
     * Strategies without an adminId leave the shared map untouched, and entries are overwritten
     * but never removed.
     */
    private void updateRetryAfterTimeForAdminId( long retryAfterTime ) {
        if ( adminId != null ) {
            retryAfterTimeForAdminId.put( adminId, retryAfterTime );
        }
    }

    /**
     * Call before a request, with the same clock as handle503Response; a past or missing time lets
     * the request go ahead without calling handleWaitTime.
     */
    public void handleExistingRetryAfterTime( long currentTimeInMillis ) throws RetryAfterException {
        final Long retryAfterTimeMillis = getRetryAfterTimeForAdminId( adminId );
        if ( retryAfterTimeMillis != null ) {
            boolean retryAfterTimeIsInFuture = isRetryAfterTimeInFuture( retryAfterTimeMillis, currentTimeInMillis );
            long waitTime = retryAfterTimeMillis - currentTimeInMillis;
            // Only a refusal to wait fails the call; a strategy that waits and returns true lets
            // the request proceed.
            if ( retryAfterTimeIsInFuture && !handleWaitTime( waitTime ) ) {
                throw new RetryAfterException();
            }
        }
    }

    /**
     * A static lookup shared by every strategy instance; a null adminId always yields null.
     */
    public static Long getRetryAfterTimeForAdminId( Integer adminId ) {
        return adminId == null ? null : retryAfterTimeForAdminId.get( adminId );
    }

    private boolean isRetryAfterTimeInFuture( long retryAfterTimeInMillis, long currentTimeInMillis ) {
        return retryAfterTimeInMillis > currentTimeInMillis;
    }

}
