/*
 * Represents one link between an attachment and another object, given by a type string and an
 * object id. Create, update and delete go to a Spring-managed AttachmentAssignmentHelper, which is
 * looked up lazily and cached per instance; read passes only the ID to it. The isNew flag starts
 * true. The helper switches it off when the object is saved and copies it into the entity it
 * persists.
 */
package com.pelreren.jss.objects.attachmentassignment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class AttachmentAssignment extends CRUDObject {

    /**
     * Filled on first use by getAttachmentAssignmentHelper, so instances built with new can still
     * reach the helper bean.
     */
    private AttachmentAssignmentHelper attachmentAssignmentHelper;
    /**
     * Backs getID and setID. It stays -1 until the helper's create copies in the id taken from the
     * entity the repository save returns.
     */
    private int attachment_id = -1;
    private String objectType = "";
    private int objectId = -1;
    /**
     * Stays true until notNewAnymore is called; nothing in this class sets it back to true.
     */
    private boolean isNew = true;

    @Override
    protected void init() {
        privilegeCreate = "Create Attachment Assignments";
        privilegeRead = "Read Attachment Assignments";
        privilegeUpdate = "Update Attachment Assignments";
        privilegeDelete = "Delete Attachment Assignments";
        humanReadableName = "Attachment Assignment";
        humanReadableNamePlural = "Attachment Assignments";
    }

    public AttachmentAssignment() {
        init();
    }

    /**
     * The id argument goes into attachment_id, the same field that getID returns.
     */
    public AttachmentAssignment(int id, String objectType, int objectId) {
        this.attachment_id = id;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    @Override
    public boolean create(Account user) {
        return getAttachmentAssignmentHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return getAttachmentAssignmentHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return getAttachmentAssignmentHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return getAttachmentAssignmentHelper().delete(this, user);
    }

    /**
     * @return the objectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * @param objectType the objectType to set
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * @return the objectId
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     * @param objectId the objectId to set
     */
    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    /**
     * @return the attachment_id
     */
    @Override
    public int getID() {
        return attachment_id;
    }

    /**
     * @param id the ID to set
     */
    @Override
    public void setID(int id) {
        this.attachment_id = id;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
        //Do Nothing
    }

    /**
     * @return the object type id
     */
    @Override
    public int getObjectID() {
        // Returns the constant type code for attachment assignments, not this instance's id; getID
        // gives the instance's id.
        return ObjectConstants.TYPE_FILE_ATTACHMENT_ASSIGNMENT;
    }

    @Override
    public String toString() {
        return "AttachmentAssignment{" +
                "attachment_id='" + attachment_id + "'" +
                ", objectType='" + objectType + "'" +
                ", objectId='" + objectId + "'" +
                "}";
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", attachment_id);
        description.addAttribute("objectType", objectType, false);
        description.addAttribute("objectId", objectId);
        return description.toString();
    }

    /**
     * Asks SpringBridge only while the field is null, so each instance looks the bean up once and
     * then reuses it.
     */
    private AttachmentAssignmentHelper getAttachmentAssignmentHelper() {
        if (attachmentAssignmentHelper == null) {
            attachmentAssignmentHelper = SpringBridge.beans().getAttachmentAssignmentHelper();
        }
        return attachmentAssignmentHelper;
    }

    public boolean isNew() {
        return this.isNew;
    }

    /**
     * One-way switch that the helper's create and update call before converting the object to an
     * entity.
     */
    public void notNewAnymore() {
        this.isNew = false;
    }
}
