/*
 * Declares a single lookup that returns every account group as a list.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.AccountGroup;

import java.util.List;

public interface AccountGroupService {

    List<AccountGroup> getAll();
}
