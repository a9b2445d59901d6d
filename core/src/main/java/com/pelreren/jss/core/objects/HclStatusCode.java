package com.pelreren.jss.core.objects;

/**
 * The status of the HCL remote host device.
 */
public enum HclStatusCode
{
    /**
     * Declaration order fixes ordinal(); reordering shifts any ordinal-based value.
     */
    UNKNOWN,
    RUNNING,
    NOT_RUNNING,
    BIND_ERROR,
    ERROR,
    NOT_CONFIGURED
}
