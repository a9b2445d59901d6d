/*
 * Mobile device search action: init, run by the SearchAction constructor, takes privileges from a
 * new mobile device object and renames the action.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;

public class MobileDeviceSearchAction extends SearchAction {
    @Override
    protected void init() {
        setInheritPrivilegesFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject());
        humanReadableName = "Mobile Device Search Action";
        humanReadableNamePlural = "Mobile Device Search Action";

    }
}
