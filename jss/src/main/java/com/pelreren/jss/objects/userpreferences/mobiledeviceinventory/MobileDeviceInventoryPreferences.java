/*
 * Holds the ordered list of inventory fields a user picks for mobile device listings and saves it
 * as that user's defaults. Only update does real work: it writes the field names under one
 * defaults key and copies the same fields into the account's in-memory heading list. Create and
 * delete always report false, and read hands back a new empty instance, leaving loading to the
 * caller.
 */
package com.pelreren.jss.objects.userpreferences.mobiledeviceinventory;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.util.ArrayList;
import java.util.List;

public class MobileDeviceInventoryPreferences extends CRUDObject {
    private final List<ReconField> displayFields = new ArrayList<ReconField>();

    @Override
    protected void init() {
        // Privileges are inherited from a new mobile device object first, and the update privilege
        // is then set to whatever getPrivilegeRead returns after that call, so changing these
        // preferences needs the same right as reading them.
        setInheritPrivilegesFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject());
        privilegeCreate = "";
        privilegeUpdate = getPrivilegeRead();
        privilegeDelete = "";
        humanReadableName = "Mobile Device Inventory Display";
        humanReadableNamePlural = "Mobile Device Inventory Display";
    }

    public MobileDeviceInventoryPreferences() {
        init();
    }

    public List<ReconField> getDisplayFields() {
        return displayFields;
    }

    public List<String> getDisplayFieldsAsStrings() {
        List<String> fields = new ArrayList<String>();
        for (ReconField field : displayFields) {
            fields.add(field.getName());
        }
        return fields;
    }

    /**
     * Identity is fixed: the setters below ignore their input, so the ID is always 0 and the name
     * always null.
     */
    public int getID() {
        return 0;
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE_INVENTORY;
    }

    public String getName() {
        return null;
    }

    public void setID(int id) {
    }

    public void setName(String name) {
    }

    public boolean create(Account user) {
        return false;
    }

    public CRUDObject read(Account user) {
        return new MobileDeviceInventoryPreferences();
    }

    public boolean update(Account user) {
        // Names are stored in reverse of displayFields order, so fields A, B, C are written as C,
        // B, A. The account's heading list below keeps the original order.
        DefaultsCommand.defaultsWrite(user, "mobileDeviceDisplayHeadings", Lists.reverse(getDisplayFieldsAsStrings()));
        user.getDefaultMobileDeviceHeadings().clear();
        user.getDefaultMobileDeviceHeadings().addAll(displayFields);
        return true;
    }

    public boolean delete(Account user) {
        return false;
    }

    public String getObjectDescription(boolean html) {
        return null;
    }
}
