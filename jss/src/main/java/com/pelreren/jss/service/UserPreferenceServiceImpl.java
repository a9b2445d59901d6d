/*
 * Spring service that reads, saves and deletes user preferences through the injected DAO, keying
 * each lookup and delete by the account's name plus a preference key.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.UserPreference;
import com.pelreren.jss.core.service.UserPreferenceService;
import com.pelreren.jss.dao.UserPreferenceDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPreferenceServiceImpl implements UserPreferenceService {
    @Autowired
    private UserPreferenceDao userPreferenceDao;

    @Override
    public UserPreference getByUserAndKey(Account account, String key) {
        // Only the account name reaches the DAO, so a null account throws NullPointerException
        // here.
        return userPreferenceDao.get(account.getName(), key);
    }

    @Override
    public UserPreference update(UserPreference userPreference) {
        userPreferenceDao.save(userPreference);
        // Returns the same instance it was given, not an object produced by the DAO.
        return userPreference;
    }

    @Override
    public void delete(Account account, String key) {
        userPreferenceDao.delete(account.getName(), key);
    }
}
