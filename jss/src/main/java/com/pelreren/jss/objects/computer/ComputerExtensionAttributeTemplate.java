/*
 * Represents one extension attribute template stored as an XML file, holding a display name, a
 * list-position id and the file itself. Create, update and delete all return false, so templates
 * are read-only, and read looks the id up in the helper's shared list.
 * getComputerExtensionAttribute parses the file into a new attribute each time it is called.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;

import java.io.File;
import java.io.FileInputStream;

public class ComputerExtensionAttributeTemplate extends CRUDObject {

    private String name = "";
    /**
     * Stays -1 until the helper assigns this template's position in its list.
     */
    private int id = -1;
    private File template;

    @Override
    protected void init() {
        // Access rights for templates follow those of ComputerExtensionAttribute.
        this.setInheritPrivilegesFromObject(new ComputerExtensionAttribute());
        this.humanReadableName = "Computer Extension Attribute Template";
        this.humanReadableNamePlural = "Computer Extension Attribute Templates";
    }

    public ComputerExtensionAttributeTemplate() {
        init();
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_COMPUTER_EXTENSION_ATTRIBUTE_TEMPLATE;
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
    public boolean create(Account activeUser) {
        return false;
    }

    @Override
    public CRUDObject read(Account activeUser) {
        // The id is used as a list index, so it only resolves after the helper's refresh has built
        // that list.
        return new ComputerExtensionAttributeTemplateHelper().read(id);
    }

    @Override
    public boolean update(Account activeUser) {
        return false;
    }

    @Override
    public boolean delete(Account activeUser) {
        return false;
    }

    @Override
    public String getObjectDescription(boolean useHtml) {
        return null;
    }

    public ComputerExtensionAttribute getComputerExtensionAttribute() {
        try {
            // The file is parsed afresh on every call; any exception, including an unset template
            // file, yields null.
            return ComputerExtensionAttributeHelper.createFromXML(new FileInputStream(template));
        } catch (Exception ignore) {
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
