/*
 * Names the three token kinds CCM returns: read, read-write and renew.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

public enum AccessTokenType {
    READ,
    READWRITE,
    RENEW
}
