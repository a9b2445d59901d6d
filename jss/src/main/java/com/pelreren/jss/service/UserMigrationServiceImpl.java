/*
 * Spring service that reports whether user migration has occurred by delegating to the static
 * UserMigrationHelper, keeping no state of its own.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.service.UserMigrationService;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;

import org.springframework.stereotype.Service;

@Service
public class UserMigrationServiceImpl implements UserMigrationService {
    @Override
    public boolean hasUserMigrationOccurred() {
        return UserMigrationHelper.hasUserMigrationOccurred();
    }
}
