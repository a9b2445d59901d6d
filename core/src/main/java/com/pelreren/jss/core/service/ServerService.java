/*
 * One operation: create a new SSL keystore on behalf of an account.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;

public interface ServerService {
    void createNewSslKeyStore(Account account);
}
