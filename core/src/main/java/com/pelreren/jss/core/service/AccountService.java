/*
 * Declares account operations: looking up accounts by name, by identifier or from an IAccount,
 * reading preferences, authenticating a login with its client address and type, building an
 * account from a SAML token and group ids, and recording login events.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.IAccount;
import com.pelreren.jss.core.objects.LoginStatus;
import com.pelreren.jss.core.objects.UserLoginType;

import java.util.List;

public interface AccountService {

    Account readPreferences(Account account);

    Account getUserByName(String username);

    Account authenticate(String username, String password, String ipAddress, UserLoginType loginType, boolean createLdap);

    Account buildAccountFromGroups(String samlToken, List<Integer> accountGroupsByID);

    Account getAccount(IAccount iAccount);

    void createLoginEvent(String account, LoginStatus status, String clientAddress, UserLoginType loginType);

    Account getAccount(Account.Identifier identifier);
}
