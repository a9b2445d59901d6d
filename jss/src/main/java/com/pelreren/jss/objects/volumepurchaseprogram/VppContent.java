/*
 * Declares a site-aware UI object type with empty privilege strings and display names; the license
 * display bean uses it as the target for assigned-user links.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.UICRUDObject;

public class VppContent extends UICRUDObject {

    public VppContent() {
        init();
    }

    @Override
    protected void init() {
        this.privilegeCreate = "";
        this.privilegeRead = "";
        this.privilegeUpdate = "";
        this.privilegeDelete = "";
        this.siteAware = true;
        
        this.humanReadableName = "VppContent";
        this.humanReadableNamePlural = "VppContents";
    }
}
