/*
 * Returns the account groups as core objects by taking the user groups from AccountGroupHelper and
 * converting the whole list through the shared CoreJssMapper instance.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.AccountGroup;
import com.pelreren.jss.core.service.AccountGroupService;
import com.pelreren.jss.objects.user.AccountGroupHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AccountGroupServiceImpl implements AccountGroupService {
    public List<AccountGroup> getAll() {
        return CoreJssMapper.INSTANCE.toAccountGroup(AccountGroupHelper.getUserGroups());
    }
}
