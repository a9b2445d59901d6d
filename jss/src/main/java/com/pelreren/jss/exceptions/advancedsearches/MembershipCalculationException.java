/*
 * Concrete smart-group failure that wraps a cause under a fixed title; when the cause is non-null,
 * the generic status takes its message from that cause.
 */
package com.pelreren.jss.exceptions.advancedsearches;

public class MembershipCalculationException extends SmartGroupException {

    private static final long serialVersionUID = 5909854210486302927L;

    public MembershipCalculationException(Throwable t) {
        super(t);
    }

    @Override
    public String getLocalizedTitle() {
        return "Error calculating group memberships";
    }
}
