/*
 * Runs addMDMEventUsernames on the shared EventLogHelper instance and returns that call's result
 * as the outcome of the change.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.events.EventLogHelper;

public class AddEventLogUsername extends DatabaseChangeAction
{    
    @Override
    public boolean process()
    {
        return EventLogHelper.getInstance().addMDMEventUsernames();
    } 
}
