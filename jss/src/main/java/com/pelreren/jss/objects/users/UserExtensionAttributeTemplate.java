/*
 * Read-only object standing for one extension attribute template file. It takes its privileges
 * from UserExtensionAttribute and reports a fixed object type. Create, update and delete return
 * false, and read goes to the template helper by ID. getUserExtensionAttribute parses the stored
 * file into a new attribute on each call.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;

import java.io.File;
import java.io.FileInputStream;

public class UserExtensionAttributeTemplate extends CRUDObject {

    private String name = "";
    /**
     * Stays -1 until the helper assigns the template's position in its list.
     */
    private int id = -1;
    private File template;

    @Override
    protected void init() {
        this.setInheritPrivilegesFromObject(new UserExtensionAttribute());
        humanReadableName = "User Extension Attribute Template";
        humanReadableNamePlural = "User Extension Attribute Templates";
    }

    public UserExtensionAttributeTemplate() {
        super();
        init();
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_USER_EXTENSION_ATTRIBUTE_TEMPLATE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean create(Account user) {
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        // The ID is used as an index into the helper's static list, so this works only after that
        // helper has run refresh.
        return (new UserExtensionAttributeTemplateHelper()).read(id);
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    public UserExtensionAttribute getUserExtensionAttribute() {
        // Any failure, including a null or missing file or unparsable XML, returns null instead of
        // throwing.
        try {
            return UserExtensionAttributeHelper.createFromXML(new FileInputStream(template));
        } catch(Exception e) {
            return null;
        }
    }

    public File getTemplate() {
        return template;
    }

    public void setTemplate(File template) {
        this.template = template;
    }

}
