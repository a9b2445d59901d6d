package com.pelreren.jss.managementextensions.mbeantypes;

/**
 * Common base of the MBean interfaces in this package.
 */
public interface JamfMBean {
}
