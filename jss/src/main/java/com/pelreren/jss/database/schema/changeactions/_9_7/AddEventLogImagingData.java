/*
 * Version 9.7 action that calls addImagingData on the shared EventLogHelper instance and returns
 * that call's success flag unchanged.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.events.EventLogHelper;

@VersionChange(version = "9.7")
public class AddEventLogImagingData  extends DatabaseVersionAction
{
    @Override
    public boolean process()
    {
        boolean success = EventLogHelper.getInstance().addImagingData();
        return success;
    } 
}
