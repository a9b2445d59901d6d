/*
 * Holds one audit record: who acted, when, a details text, where, the name of the class that
 * produced it, and optional type and id pairs for a primary and a child object. CRUD calls go to a
 * JSSAuditHelper that is fetched lazily through SpringBridge and cached on the instance.
 * getHumanReadableDescription turns the class name and object types into a display phrase and
 * falls back to the raw class name. init sets all four privilege names to empty strings.
 */
package com.pelreren.jss.objects.audit;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

public class JSSAudit extends CRUDObject {
    private JSSAuditHelper jssAuditHelper;
    /**
     * Backs getID and setID; 0 until set.
     */
    private int auditID = 0;
    private String who = "";
    /**
     * Time of the action as a long; the four-argument constructor names this argument
     * currentMillis.
     */
    private long when = 0;
    private String auditDetails = "";
    private String where = "";
    private String auditWhatClassName = "";

    /**
     * Stays -1 until a setter or the entity transformer fills it in.
     */
    private int primaryObjectTypeID = -1;
    private int primaryObjectID = -1;

    /**
     * getHumanReadableDescription compares this with TYPE_COMPUTER to choose between computer and
     * device wording.
     */
    private int childObjectTypeID = -1;
    private int childObjectID = -1;

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Audit";
        humanReadableNamePlural = "Audits";
    }

    public JSSAudit() {
        init();
    }

    /**
     * Runs init first, so the privilege and display names are in place before the four values are
     * stored.
     */
    public JSSAudit(String user, long currentMillis, String auditDetails, String where) {
        init();
        this.who = user;
        this.when = currentMillis;
        this.auditDetails = auditDetails;
        this.where = where;
    }

    /**
     * Delegates to getAuditID, so getID, setID and the auditID accessors all share one field.
     */
    @Override
    public int getID() {
        return getAuditID();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
        setAuditID(id);
    }

    @Override
    public void setName(String name) {
        // Do nothing!
    }

    @Override
    public boolean create(Account user) {
        return getJSSAuditHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return getJSSAuditHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return getJSSAuditHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return getJSSAuditHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Returns an empty string whatever the html flag is.
        return "";
    }

    /**
     * @return the who
     */
    public String getWho() {
        return who;
    }

    /**
     * Sets who done the action.
     *
     * @param who the who to set
     */
    public void setWho(String who) {
        this.who = who;
    }

    public int getPrimaryObjectTypeID() {
        return primaryObjectTypeID;
    }

    public void setPrimaryObjectTypeID(int primaryObjectTypeID) {
        this.primaryObjectTypeID = primaryObjectTypeID;
    }

    public int getPrimaryObjectID() {
        return primaryObjectID;
    }

    public void setPrimaryObjectID(int primaryObjectID) {
        this.primaryObjectID = primaryObjectID;
    }

    public int getChildObjectTypeID() {
        return childObjectTypeID;
    }

    public void setChildObjectTypeID(int childObjectTypeID) {
        this.childObjectTypeID = childObjectTypeID;
    }

    public int getChildObjectID() {
        return childObjectID;
    }

    public void setChildObjectID(int childObjectID) {
        this.childObjectID = childObjectID;
    }

    /**
     * @return the when
     */
    public long getWhen() {
        return when;
    }

    /**
     * Sets the time of the action.
     *
     * @param when the when to set
     */
    public void setWhen(long when) {
        this.when = when;
    }

    /**
     * @return the what
     */
    public String getWhat() {
        // Returns auditDetails; "what" and auditDetails name the same field.
        return auditDetails;
    }

    /**
     * Sets the details description of the action.
     *
     * @param auditDetails the what to set
     */
    public void setWhat(String auditDetails) {
        this.auditDetails = auditDetails;
    }

    /**
     * @return the where
     */
    public String getWhere() {
        return where;
    }

    /**
     * Sets the location the edit was executed.
     *
     * @param where the where to set
     */
    public void setWhere(String where) {
        this.where = where;
    }

    /**
     * @return the auditID
     */
    public int getAuditID() {
        return auditID;
    }

    /**
     * @param auditID the auditID to set
     */
    public void setAuditID(int auditID) {
        this.auditID = auditID;
    }

    /**
     * @return the auditWhatClassName
     */
    public String getAuditWhatClassName() {
        return auditWhatClassName;
    }

    /**
     * @param auditWhatClassName the auditWhatClassName to set
     */
    public void setAuditWhatClassName(String auditWhatClassName) {
        this.auditWhatClassName = auditWhatClassName;
    }

    /**
     * Gets the object type id.
     *
     * @return the object type id
     */
    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_JSS_AUDIT;
    }

    /**
     * The checks run in order and the first match wins, so a record whose primary object type is
     * the FileVault key type gets that phrase whatever its class name is. For example, the class
     * name EraseDeviceCommand with childObjectTypeID equal to TYPE_COMPUTER gives "Issued Wipe
     * Computer Command", and with any other child type it gives "Issued Wipe Device Command". An
     * unmatched class name is returned as is, so the default empty name gives "".
     */
    public String getHumanReadableDescription() {
        // 105: FileVault object type
        if (primaryObjectTypeID == ObjectConstants.TYPE_FILE_VAULT_2_COMPUTER_KEY)
            return "Viewed FileVault Encryption Key";
        if (auditWhatClassName.equals("ActivationCodeBypassAuditor"))
            return "Viewed Activation Lock Bypass Code";
        // child object type 1: computer
        if (auditWhatClassName.equals("EraseDeviceCommand")) {
            if (childObjectTypeID == ObjectConstants.TYPE_COMPUTER)
                return "Issued Wipe Computer Command";
            else
                return "Issued Wipe Device Command";
        }
        if (auditWhatClassName.equals("UnmanageDeviceCommand")) {
            if (childObjectTypeID == ObjectConstants.TYPE_COMPUTER)
                return "Issued Remove MDM Profile Command";
            else
                return "Issued Unmanage Device Command";
        }
        if (auditWhatClassName.equals("ClearPasscodeCommand")) {
            return "Issued Clear Passcode Command";
        }
        return auditWhatClassName;
    }

    /**
     * Asks SpringBridge only while the field is null, then reuses the cached helper.
     */
    private JSSAuditHelper getJSSAuditHelper() {
        if (jssAuditHelper == null) {
            jssAuditHelper = SpringBridge.beans().getJSSAuditHelper();
        }
        return jssAuditHelper;
    }

}
