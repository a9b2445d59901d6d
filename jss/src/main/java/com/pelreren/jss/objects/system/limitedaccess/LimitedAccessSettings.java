/*
 * Holds one address's limited access mode and whether its record may be deleted. It routes the
 * CRUDObject operations to a new LimitedAccessSettingsHelper on each call. The ID is fixed at 0
 * and the name is null, and both setters ignore their input, since the helper keys records by
 * address instead.
 */
package com.pelreren.jss.objects.system.limitedaccess;

import com.pelreren.jss.frontend.LimitedAccessMode;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * Proxy class for names and permission of limited access record
 *
 */
public class LimitedAccessSettings extends CRUDObject {

    /**
     * These defaults stay until the helper fills the object from a database row: mode FULL and an
     * empty address.
     */
    private LimitedAccessMode limitedAccessMode = LimitedAccessMode.FULL;
    private String address = "";
    /**
     * Set to true by LimitedAccessSettingsHelper.refresh when no connected cluster node has this
     * address.
     */
    private boolean isDeleteable = false;

    @Override
    protected void init() {
        // Create and delete get empty privilege names, while read and update name real privileges.
        privilegeCreate = "";
        privilegeRead = "Read Limited Access Settings";
        privilegeUpdate = "Update Limited Access Settings";
        privilegeDelete = "";
        humanReadableName = "Limited Access";
        humanReadableNamePlural = "Limited Access";
    }

    public LimitedAccessSettings() {
        init();
    }

    @Override
    public int getID() {
        // Constant 0; the helper's read ignores the id and looks up this node's address instead.
        return 0;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_LIMITED_ACCESS_MODE;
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
        return (new LimitedAccessSettingsHelper()).create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return (new LimitedAccessSettingsHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return (new LimitedAccessSettingsHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return (new LimitedAccessSettingsHelper()).delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        // No fields are written, so the description is whatever an empty writer produces.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        return description.toString();
    }


    public LimitedAccessMode getLimitedAccessMode() {
        return limitedAccessMode;
    }

    public void setLimitedAccessMode(LimitedAccessMode limitedAccessMode) {
        this.limitedAccessMode = limitedAccessMode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isDeleteable() {
        return isDeleteable;
    }

    public void setDeleteable(boolean isDeleteable) {
        this.isDeleteable = isDeleteable;
    }


}
