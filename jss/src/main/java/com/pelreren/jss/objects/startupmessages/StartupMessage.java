/*
 * Holds one localized startup message row: a database ID, a language code and the message text,
 * read from a result set or set through setters. Its display name is computed from the language
 * code, so setName has no effect. Each create, read, update or delete builds a fresh
 * StartupMessageHelper and passes this object and the acting account to it. The object description
 * lists the raw language code and the text, not the display name.
 */
package com.pelreren.jss.objects.startupmessages;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StartupMessage extends CRUDObject {

    /**
     * Stays -1 until the row constructor or setID assigns the stored key, for instance after the
     * helper's insert returns the generated ID.
     */
    private int id = -1;
    private String languageCode = "";
    private String description = "";

    /**
     * Sets the privilege name for each operation and the labels shown to users; both constructors
     * call it first, so these fields are never left unset.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Maintenance Pages";
        privilegeRead = "Read Maintenance Pages";
        privilegeUpdate = "Update Maintenance Pages";
        privilegeDelete = "Delete Maintenance Pages";
        humanReadableName = "Maintenance Pages";
        humanReadableNamePlural = "Maintenance Pages";
    }

    public StartupMessage() {
        init();
    }

    public StartupMessage(ResultSet rs) throws SQLException {
        init();
        id = rs.getInt("startup_message_localized_id");
        languageCode = rs.getString("language_code");
        description = rs.getString("message_description");
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Returns the display language for the stored code rather than a stored name; the helper also
     * uses this value as the key of its by-language map.
     */
    @Override
    public String getName() {
        return LocalizationUtils.getDisplayLanguageForCode(languageCode);
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        // the name is derived from the language code
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean create(Account user) {
        return new StartupMessageHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new StartupMessageHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new StartupMessageHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new StartupMessageHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_JSS_STARTUP_MESSAGE;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Language", languageCode, false);
        desc.addAttribute("Description", description, false);

        return desc.toString();
    }
}
