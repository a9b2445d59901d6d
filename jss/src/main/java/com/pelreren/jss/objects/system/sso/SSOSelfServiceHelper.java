/*
 * Holds the self service settings fetched at construction and can change their login level.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfService;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;

public class SSOSelfServiceHelper extends SelfServiceHelper
{
    private SelfService selfService;

    public SSOSelfServiceHelper()
    {
        this.selfService = SelfServiceHelper.getSelfService();
    }

    /**
     * Acts only when the login type is NotRequired: it sets the level to 1, saves through the
     * inherited update and then calls refresh. Any other login type leaves the settings unchanged.
     */
    protected void updateSelfServiceAccessLevel()
    {
        if (this.selfService.getUserLoginLevelType().equals(NetworkUserLoginOptions.NotRequired))
        {
            this.selfService.setUserLoginLevel(1);
            this.update(this.selfService);
            this.refresh();
        }
    }
}
