/*
 * Calls addSiteNames on the shared EventLogHelper instance and passes its success flag back as the
 * result of this change.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.events.EventLogHelper;

public class AddEventLogSiteName extends DatabaseChangeAction
{
    @Override
    public boolean process()
    {
        boolean success = EventLogHelper.getInstance().addSiteNames();
        return success;
    } 
}
