/*
 * Stands in as a CRUD object for the read-only acknowledgements page. Only the read privilege is
 * set, and privilege checks are inherited from a JSSSummary. Every create, update and delete
 * returns false. read, getName and getObjectDescription return null, and the ID is always 0, so
 * there is no stored record behind it.
 */
package com.pelreren.jss.objects.system.acknowledgements;

import com.pelreren.jss.frontend.landingpages.JSSSummary;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

public class Acknowledgements extends CRUDObject {

    @Override
    protected void init() {
        // Empty privilege strings are used for create, update and delete, matching those
        // operations always returning false.
        privilegeCreate = "";
        privilegeRead = PrivilegeHelper.PRIVILEGE_JSS_INFORMATION.getPrivilege();
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Acknowledgements";
        humanReadableNamePlural = "Acknowledgements";
    }

    @Override
    public CRUDObject getInheritPrivilegesFromObject() {
        // A new JSSSummary is built on each call, so its privilege settings apply to this page.
        return new JSSSummary();
    }

    public Acknowledgements() {
        init();
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int i) {

    }

    @Override
    public void setName(String s) {

    }

    @Override
    public boolean create(Account account) {
        return false;
    }

    @Override
    public CRUDObject read(Account account) {
        return null;
    }

    @Override
    public boolean update(Account account) {
        return false;
    }

    @Override
    public boolean delete(Account account) {
        return false;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_ACKNOWLEDGEMENTS;
    }

    @Override
    public String getObjectDescription(boolean b) {
        return null;
    }


}
