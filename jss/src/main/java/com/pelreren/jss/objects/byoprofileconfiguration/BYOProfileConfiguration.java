/*
 * Holds a stored BYO profile configuration: raw payload bytes, payload identifiers and a
 * soft-delete flag. Each CRUD call with an Account delegates to BYOProfileConfigurationHelper,
 * which is fetched from SpringBridge the first time it is needed and then reused. init() sets the
 * privilege names, site awareness and API resource name, and both constructors call it. Byte data
 * is cloned on the way in and on the way out, so callers cannot change the stored array through a
 * reference they hold.
 */
package com.pelreren.jss.objects.byoprofileconfiguration;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.Arrays;

public class BYOProfileConfiguration extends CRUDObject {

    private BYOProfileConfigurationHelper byoProfileConfigurationHelper;

    /**
     * -1 marks a configuration that has not been stored yet.
     */
    private int id = -1;
    private byte[] data = new byte[0];
    private boolean deleted = false;
    private String payloadId = "";
    private String payloadUUID = "";
    private String name;

    public BYOProfileConfiguration() {
        init();
    }

    /**
     * Takes the bytes, payload identifier and payload UUID from the parsed configuration. name is
     * left unset.
     */
    public BYOProfileConfiguration(Configuration config) throws ConfigurationProfileException {
        init();
        this.data = copyByteArray(config.getBytes());
        this.payloadId = config.getPayloadIdentifier();
        this.payloadUUID = config.getPayloadUUID();
    }

    @Override
    protected void init(){
        this.privilegeRead = "Read Personal Device Configurations";
        this.privilegeUpdate = "Update Personal Device Configurations";
        this.privilegeCreate = "Create Personal Device Configurations";
        this.privilegeDelete = "Delete Personal Device Configurations";
        this.siteAware = true;
        this.humanReadableName = "Personal Device Configuration";
        this.humanReadableNamePlural = "Personal Device Configurations";
        this.apiResourceName = "byoprofileconfiguration";
    }

    @Override
    public boolean create(Account user) {
        return this.getBYOProfileConfigurationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return this.getBYOProfileConfigurationHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return this.getBYOProfileConfigurationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return this.getBYOProfileConfigurationHelper().delete(this, user);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_BYO_PROFILE_CONFIGURATION;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        // The payload is written as a list of byte values, such as [60, 63, ...], not as decoded
        // text.
        description.addAttribute("Data", Arrays.toString(data), false);
        description.addAttribute("PayloadID", payloadId, false);
        description.addAttribute("PayloadUUID", payloadUUID, false);
        return description.toString();
    }

    public byte[] getData() {
        return copyByteArray(data);
    }

    public void setData(byte[] data) {
        this.data = copyByteArray(data);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    public String getPayloadUUID() {
        return payloadUUID;
    }

    public void setPayloadUUID(String payloadUUID) {
        this.payloadUUID = payloadUUID;
    }

    /**
     * Fetched lazily, so objects can be built before the Spring context is ready, as long as no
     * CRUD call is made before then.
     */
    private BYOProfileConfigurationHelper getBYOProfileConfigurationHelper(){
        if (byoProfileConfigurationHelper == null){
            byoProfileConfigurationHelper = SpringBridge.beans().getBYOProfileConfigurationHelper();
        }
        return byoProfileConfigurationHelper;
    }

    /**
     * A null array stays null rather than becoming empty, so getData() can return null after
     * setData(null).
     */
    private byte[] copyByteArray(byte[] array){
        if (array != null) {
            return array.clone();
        }
        return null;
    }
}
