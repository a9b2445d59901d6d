/*
 * Connects AccountHelper's static account operations to the core AccountService. Each method
 * converts core arguments into the helper's types, calls the helper, and maps any returned crud
 * account back to a core Account through CoreJssMapper. Enum arguments cross over by constant
 * name. readPreferences relies on the inherited lookup-or-build getAccount from CoreServiceImpl.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.IAccount;
import com.pelreren.jss.core.objects.LoginStatus;
import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.core.service.AccountService;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AccountServiceImpl extends CoreServiceImpl implements AccountService {

    public Account readPreferences(Account account) {
        // This call resolves to the inherited getAccount because the result is assigned to the
        // crud type. Preferences are read into that crud object before mapping, so the returned
        // core Account carries them.
        com.pelreren.jss.objects.user.Account acct = getAccount(account);
        AccountHelper.readPreferences(acct);
        return CoreJssMapper.INSTANCE.toAccount(acct);
    }

    public Account getUserByName(String username) {
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.getUserByName(username));
    }

    /**
     * UserLoginType is converted by enum name, so every UserLoginType constant needs an
     * AccountHelper.UserLoginType constant of the same name, or valueOf throws
     * IllegalArgumentException.
     */
    public Account authenticate(String username, String password, String ipAddress, UserLoginType loginType, boolean authenticateForJssAccessOnly) {
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.authenticate(username, password, ipAddress, AccountHelper.UserLoginType.valueOf(loginType.name()), authenticateForJssAccessOnly));
    }

    public Account buildAccountFromGroups(String username, List<Integer> groupMembershipIDs) {
        // Builds straight from the name and group IDs, skipping the by-name lookup that the
        // inherited getAccount tries first.
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.buildAccount(username, groupMembershipIDs));
    }

    @Override
    public Account getAccount(IAccount account) {
        // The cast succeeds only when the IAccount is already a crud Account; any other
        // implementation throws ClassCastException.
        com.pelreren.jss.objects.user.Account crudObject = (com.pelreren.jss.objects.user.Account) account;
        return CoreJssMapper.INSTANCE.toAccount(crudObject);
    }

    @Override
    public void createLoginEvent(String account, LoginStatus status, String clientAddress, UserLoginType loginType) {
        // LoginStatus and UserLoginType are both matched to the helper's enums by name, as in
        // authenticate.
        AccountHelper.createLoginEvent(account, AccountHelper.LoginStatus.valueOf(status.name()), clientAddress, AccountHelper.UserLoginType.valueOf(loginType.name()));
    }

    @Override
    public Account getAccount(Account.Identifier identifier) {
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.getUserByID(identifier.getID()));
    }
}
