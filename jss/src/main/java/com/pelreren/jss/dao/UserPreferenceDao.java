/*
 * Declares saving, reading and deleting one user preference, addressed by user name and key.
 */
package com.pelreren.jss.dao;

import com.pelreren.jss.core.objects.UserPreference;

public interface UserPreferenceDao
{

	void save(UserPreference userPreference);

	UserPreference get(String userName, String key);

	void delete(String userName, String key);
}
