/*
 * Reports with one flag whether user migration has already happened.
 */
package com.pelreren.jss.core.service;

public interface UserMigrationService {
    boolean hasUserMigrationOccurred();
}
