/*
 * Builds an installed-application-list command limited to the identifier of the app that classroom
 * app lock holds on this device. buildPlist looks up the device's app lock info and, when its
 * identifier is not blank, sets that identifier as the only entry of the Command's Identifiers
 * array. Otherwise the template from InstalledApplicationListResponse is returned as is. The
 * constructor always passes the same fixed command UUID to the superclass.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.utils.StringUtils;

public class CasperFocusSpecifiedApplicationListResponse extends InstalledApplicationListResponse {

    public CasperFocusSpecifiedApplicationListResponse(AppleMDMCapable device) {
        super("8F06B711-3162-4DE5-A81C-ECE53C417CDB", device);
    }

    @Override
    public Plist buildPlist() {
        AppLockInfo appLockInfo = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(this.getDevice().getID());
        Plist plist = createPlistTemplate();
        if (StringUtils.isNotBlank(appLockInfo.getIdentifier())) {
            Array plistArray = new ArrayListArray();
            plistArray.addString(appLockInfo.getIdentifier());
            Dict commandDict = plist.getDict().getDict("Command");
            commandDict.setArray("Identifiers", plistArray);
        }
        return plist;
    }
}
