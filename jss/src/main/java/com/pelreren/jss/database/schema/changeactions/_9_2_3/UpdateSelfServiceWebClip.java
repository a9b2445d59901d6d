/*
 * Runs as the schema change action for version 9.23 by calling HotfixIOS7SelfService.regress and
 * returning its boolean result as this action's success.
 */
package com.pelreren.jss.database.schema.changeactions._9_2_3;

import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.hotfix.HotfixIOS7SelfService;

@VersionChange(version="9.23")
public class UpdateSelfServiceWebClip extends DatabaseVersionAction
{
    @Override
    public boolean process()
    {

        return HotfixIOS7SelfService.regress();
    }
}
