/*
 * Reports with one flag whether a VPP admin account is configured.
 */
package com.pelreren.jss.core.service;

public interface VppAdminAccountService {
    boolean isAdminAccountConfigured();
}
