package com.pelreren.jss.server.status;

import com.pelreren.jss.frontend.landingpages.JSSSummary;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

/**
 * Settings-page entry for the database table status view. It is read-only: no create, update or
 * delete privilege is set, and every CRUD operation below does nothing.
 */
public class DataBaseStatus extends CRUDObject
{
    // ************************************************************************************//
    // *********** INIT DOCUMENTATON *****************************************************//
    // ************************************************************************************//

    /**
     * Optional method to override to additional initialization when the object is initialized
     * or re-initialized.
     */
    @Override
    protected void init()
    {
        // Who can hit the save button?
        privilegeCreate = "";
        // Who can view this object in the UI?
        privilegeRead = PrivilegeHelper.PRIVILEGE_JSS_INFORMATION.getPrivilege();
        // Who can edit?
        privilegeUpdate = "";
        // Who can delete?
        privilegeDelete = "";

        // Singular and plural names are the same because the page is a single status view, not a
        // list of items.
        humanReadableName = "Database Table Status";
        humanReadableNamePlural = "Database Table Status";
    }

    /**
     * If this object inherits a set of privileges from another object, the settings are copied
     * from that object.
     *
     * @return the object to inherit privileges from
     */
    @Override
    public CRUDObject getInheritPrivilegesFromObject()
    {
        // Privilege settings are copied from the summary page, so whoever can see that page can
        // see this one.
        return new JSSSummary();
    }


    // ************************************************************************************//
    // *********** CONSTRUCTORS **********************************************************//
    // ************************************************************************************//
    public DataBaseStatus()
    {
        // The base constructor does not call init() here, so it is called explicitly to set the
        // privileges and names.
        init();
    }

    // ************************************************************************************//
    // *********** CRUD METHODS **********************************************************//
    // ************************************************************************************//
    // getID/setID/getName/setName

    @Override
    public int getID()
    {
        // No persisted instance exists, so the ID is always 0.
        return 0;
    }

    @Override
    public String getName()
    {
        // There is no name to show; callers must handle null.
        return null;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public void setName(String name)
    {
    }


    // CRUD (not supported for this status page)

    @Override
    public boolean create(Account user)
    {
        // Nothing can be saved, so this always reports failure.
        return false;
    }

    @Override
    public CRUDObject read(Account user)
    {
        return null;
    }

    @Override
    public boolean update(Account user)
    {
        return false;
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }


    @Override
    public int getObjectID()
    {
        // Fixed object type ID; it must stay distinct from 181, which is used by ServerStatus.
        return ObjectConstants.TYPE_DATABASE_SERVER_STATUS;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        return null;
    }

}
