/*
 * Records one socket address whose connection check failed, together with the exception raised and
 * a flag for whether it was reported. Equality and hash code depend only on the address, so a set
 * holds one entry per endpoint, and a probe built with a null exception finds and removes the
 * stored entry. Adding an equal entry to such a set keeps the existing one, with its first
 * exception and flag.
 */
package com.pelreren.jss.dal.configuration.helper;

import java.net.InetSocketAddress;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class FailingEndpoint {

    private InetSocketAddress inetSocketAddress;
    private Exception exception;
    /**
     * Starts false in the constructor and changes only through the setter.
     */
    private boolean beenReportedToAdmin;

    public FailingEndpoint(InetSocketAddress inetSocketAddress, Exception exception){
        this.inetSocketAddress = inetSocketAddress;
        this.exception = exception;
        this.beenReportedToAdmin = false;
    }

    public InetSocketAddress getInetSocketAddress() {
        return inetSocketAddress;
    }

    /**
     * Changing the address of an entry already held in a hash set changes its hash, so the set can
     * no longer find it.
     */
    public void setInetSocketAddress(InetSocketAddress inetSocketAddress) {
        this.inetSocketAddress = inetSocketAddress;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isBeenReportedToAdmin() {
        return beenReportedToAdmin;
    }

    public void setBeenReportedToAdmin(boolean beenReportedToAdmin) {
        this.beenReportedToAdmin = beenReportedToAdmin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FailingEndpoint endpoint = (FailingEndpoint) o;

        return new EqualsBuilder()
                .append(inetSocketAddress, endpoint.inetSocketAddress)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seed numbers to be odd and non-zero, which 13 and 433 are.
        return new HashCodeBuilder(13, 433)
                .append(inetSocketAddress)
                .toHashCode();
    }
}
