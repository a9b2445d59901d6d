/*
 * Holds one user's chosen computer inventory display columns as a list of ReconField objects and
 * stores them through DefaultsCommand. The list starts empty and callers fill it through the live
 * list from getDisplayFields. update then stores the field names under the computer display
 * headings key and copies the fields into the account's in-memory headings.
 */
package com.pelreren.jss.objects.userpreferences.computerinventory;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.util.ArrayList;
import java.util.List;

public class ComputerInventoryPreferences extends CRUDObject {

    @Override
    protected void init() {
        // Privileges are inherited from Computer before getPrivilegeRead is called, so updates
        // need the same privilege as reading, while create and delete get empty privileges.
        this.setInheritPrivilegesFromObject(new Computer());

        privilegeCreate = "";
        privilegeUpdate = getPrivilegeRead();
        privilegeDelete = "";
        humanReadableName = "Computer Inventory Display";
        humanReadableNamePlural = "Computer Inventory Display";
    }
    private final List<ReconField> displayFields = new ArrayList<ReconField>();

    public ComputerInventoryPreferences() {
        init();
    }

    /**
     * Returns the list itself, not a copy, so the HTML response fills and clears it directly.
     */
    public List<ReconField> getDisplayFields() {
        return displayFields;
    }

    /**
     * Maps each field to its name and keeps the list order.
     */
    public List<String> getDisplayFieldsAsStrings() {
        List<String> fields = new ArrayList<String>();

        for (ReconField field : displayFields) {
            fields.add(field.getName());
        }

        return fields;
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_COMPUTER_INVENTORY;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean create(Account user) {
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        // Returns a new instance with an empty field list; stored headings are loaded into it by
        // the HTML response instead.
        return new ComputerInventoryPreferences();
    }

    @Override
    public boolean update(Account user) {
        // Replaces every stored value for this key with the names in reverse order, so fields A,
        // B, C are written as C, B, A. DefaultsCommand logs SQL errors instead of throwing, so
        // this method returns true either way.
        DefaultsCommand.defaultsWrite(user, DefaultsCommand.PREFERENCE_KEY_NAME_DEFAULT_COMPUTER_DISPLAY_HEADINGS, Lists.reverse(this.getDisplayFieldsAsStrings()));
        //Save entries in memory through the session also
        user.getDefaultComputerHeadings().clear();
        // The account's headings keep the list's original order, A, B, C, unlike the stored rows.
        user.getDefaultComputerHeadings().addAll(this.displayFields);

        return true;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }
}
