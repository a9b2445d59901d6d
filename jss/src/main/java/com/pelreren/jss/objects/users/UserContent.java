/*
 * Extends VPPProgramLicense with an assignment count and makes the CRUD operations do nothing:
 * create, update and delete return false and read returns null.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserContent extends VPPProgramLicense {

    /**
     * Neither constructor sets this, so it is 0 until setAssignmentCount is called.
     */
    private int assignmentCount;

    public UserContent(ResultSet rs) throws SQLException {
        super(rs);
    }

    /**
     * Only this constructor calls init; the ResultSet constructor leaves initialisation to the
     * parent.
     */
    public UserContent() {
        init();
    }

    public int getAssignmentCount() {
        return assignmentCount;
    }

    public void setAssignmentCount(int assignmentCount) {
        this.assignmentCount = assignmentCount;
    }

    /**
     * Initialize privilege-related and name-related values.
     */
    @Override
    protected void init() {
        // All four privilege names are set to empty strings.
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "User Content";
        humanReadableNamePlural = "User Content";
    }

    @Override
    public boolean create(Account user) {
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        return null;
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }
}
