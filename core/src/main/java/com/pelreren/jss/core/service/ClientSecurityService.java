/*
 * Reads and updates client security settings, with each call made on behalf of a given account.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.ClientSecurity;

public interface ClientSecurityService {
    ClientSecurity get(Account account);
    void update(ClientSecurity clientSecurity, Account account);
}
