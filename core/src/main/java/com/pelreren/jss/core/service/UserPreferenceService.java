/*
 * Reads, updates and deletes a user preference identified by an account and a key; update returns
 * the resulting preference.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.UserPreference;

public interface UserPreferenceService {
    UserPreference getByUserAndKey(Account account, String key);

    UserPreference update(UserPreference userPreference);

    void delete(Account account, String key);
}
