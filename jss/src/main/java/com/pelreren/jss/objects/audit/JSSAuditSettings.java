/*
 * Holds the single audit setting of whether actions with no user are audited. It is built either
 * empty or from a database row. The CRUD methods each create a new JSSAuditSettingsHelper, whose
 * create, update and delete only return true. That helper's read loads the first row of
 * jss_audit_settings. The ID and name accessors return fixed values, and their setters ignore
 * their input.
 */
package com.pelreren.jss.objects.audit;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JSSAuditSettings extends CRUDObject {

    /**
     * Defaults to false, so without a stored row, userless actions are not audited.
     */
    private boolean auditSystemUser = false;

    public JSSAuditSettings() {
        init();
    }

    public JSSAuditSettings(ResultSet rs) throws SQLException {
        init();
        // Only a column value of exactly 1 gives true; 0, 2 or any other number gives false.
        this.setAuditSystemUser(rs.getInt("audit_system_user") == 1);
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Audit Settings";
        humanReadableNamePlural = "Audit Settings";
    }

    @Override
    public boolean create(Account user) {
        return new JSSAuditSettingsHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // getID always returns 0, so this always passes 0.
        return new JSSAuditSettingsHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new JSSAuditSettingsHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new JSSAuditSettingsHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    @Override
    public int getObjectID() {
        // Fixed at 0, and getID below is also 0, so every instance reports the same type and ID.
        return 0;
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public void setID(int id) {
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }

    /**
     * Returns audit system user value
     *
     * @return boolean
     */
    public boolean isAuditSystemUser() {
        return auditSystemUser;
    }

    /**
     * Sets audit system user (Does not apply when a known user is available)
     *
     * @param auditSystemUser
     */
    public void setAuditSystemUser(boolean auditSystemUser) {
        this.auditSystemUser = auditSystemUser;
    }
}
