/*
 * Distribution server exception for a parent cycle, inheriting the fixed title.
 */
package com.pelreren.jss.exceptions.operations;

public class ParentCycleException extends DistributionServerException {

    private static final long serialVersionUID = 1L;
}
