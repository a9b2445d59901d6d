/*
 * Delegates the whole migration to HotfixIOS7SelfService.apply and returns its result as this
 * change action's success flag.
 */
package com.pelreren.jss.database.schema.changeactions._9_1;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.hotfix.HotfixIOS7SelfService;

public class MigrateSelfServiceWebClip extends DatabaseChangeAction {

    @Override
    public boolean process() {
        return HotfixIOS7SelfService.apply();
    }
}
