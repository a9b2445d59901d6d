/*
 * Lists three file states, READY, PENDING and ERROR, as plain constants.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

public enum FileStatus {
    READY,
    PENDING,
    ERROR
}
