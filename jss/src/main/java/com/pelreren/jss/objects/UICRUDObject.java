/*
 * Base class for objects that exist only in the UI. Create, read, update and delete all throw
 * NotImplementedException, and both setters discard their input. The id is fixed at -1, name and
 * description are null, and getObjectID returns TYPE_UI_CRUD_OBJECT.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.user.Account;

import org.apache.commons.lang.NotImplementedException;

/**
 * CRUDObject of the UI
 *
 */
public abstract class UICRUDObject extends CRUDObject {

    @Override
    public boolean create(Account userAccount) {
        throw new NotImplementedException("Can not create this object");
    }

    /**
     * Left empty, so a subclass gets no initialization unless it overrides this.
     */
    @Override
    protected void init() {
    }

    @Override
    public CRUDObject read(Account userAccount) {
        throw new NotImplementedException("Can not read this object");
    }

    @Override
    public boolean update(Account userAccount) {
        throw new NotImplementedException("Can not udpate this object");
    }

    @Override
    public boolean delete(Account userAccount) {
        throw new NotImplementedException("Can not delete this object");
    }

    @Override
    public int getID() {
        // Always -1 regardless of setID, which stores nothing.
        return -1;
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
    public int getObjectID() {
        return ObjectConstants.TYPE_UI_CRUD_OBJECT;
    }

    @Override
    public String getObjectDescription(boolean displayPath) {
        return null;
    }

}
