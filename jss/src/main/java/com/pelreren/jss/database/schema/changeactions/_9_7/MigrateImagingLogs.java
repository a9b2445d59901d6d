/*
 * Calls addImagingData on the shared EventLogHelper instance and returns its success flag; this is
 * the same call the version-tagged imaging action makes.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.events.EventLogHelper;

public class MigrateImagingLogs extends DatabaseChangeAction
{   
    @Override
    public boolean process()
    {
        boolean success = EventLogHelper.getInstance().addImagingData();
        return success;
    } 
}
