/*
 * Runs migrateRetentionPolicies on the shared EventLogHelper instance and returns its success
 * flag; this class carries no VersionChange annotation.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.events.EventLogHelper;

public class UpdateEventLogRetentionPolicies extends DatabaseVersionAction
{
    @Override
    public boolean process()
    {
        boolean success = EventLogHelper.getInstance().migrateRetentionPolicies();
        return success;
    } 
}
