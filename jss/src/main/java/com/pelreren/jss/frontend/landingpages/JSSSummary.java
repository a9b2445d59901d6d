/*
 * CRUD object that carries only the read privilege for the JSS summary. The create, update and
 * delete privileges are empty strings. Every persistence method is a no-op that returns false or
 * null, getID is always 0 and the setters ignore their input. Its identity comes from getObjectID,
 * which returns TYPE_JSS_SUMMARY.
 */
package com.pelreren.jss.frontend.landingpages;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

public class JSSSummary extends CRUDObject
{

    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = PrivilegeHelper.PRIVILEGE_JSS_INFORMATION.getPrivilege();
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "JSS Summary";
        humanReadableNamePlural = "JSS Summary";
    }

    @Override
    public boolean isPrivilegesFromAction()
    {
        return true;
    }

    /**
     * init runs here, so the privilege and name fields are set as soon as an instance exists.
     */
    public JSSSummary()
    {
        init();
    }

    @Override
    public int getID()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setID( int ID )
    {
    }

    @Override
    public void setName( String name )
    {
    }

    @Override
    public boolean create( Account user )
    {
        return false;
    }

    @Override
    public CRUDObject read( Account user )
    {
        return null;
    }

    @Override
    public boolean update( Account user )
    {
        return false;
    }

    @Override
    public boolean delete( Account user )
    {
        return false;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_JSS_SUMMARY;
    }

    @Override
    public String getObjectDescription( boolean html )
    {
        return null;
    }
}
