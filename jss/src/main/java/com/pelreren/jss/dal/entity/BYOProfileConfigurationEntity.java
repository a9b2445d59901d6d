/*
 * Maps a row of byo_profile_configurations that holds a raw byte payload, a deleted flag, and
 * payload identifier and UUID strings, with an id generated by the database. The byte array is
 * copied on the way in, through both constructors and setData, and on the way out through getData,
 * so no caller shares the stored array. String values pass through the inherited
 * checkStringForUnicodeCompliance in the constructors and setters alike.
 */
package com.pelreren.jss.dal.entity;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "byo_profile_configurations")
public class BYOProfileConfigurationEntity extends AbstractEntity {

    private static final long serialVersionUID = 341378730159767273L;

    /**
     * With IDENTITY generation the database assigns the id on insert, so id stays null on an
     * instance built with the four-argument constructor until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "byo_profile_configuration_id")
    private Integer id;

    @Column(name = "data")
    private byte[] data;

    @Column(name = "deleted")
    private boolean deleted;

    @Column(name = "payload_identifier")
    private String payloadId;

    @Column(name = "payload_uuid")
    private String payloadUUID;

    public BYOProfileConfigurationEntity() {
    }

    /**
     * deleted is a Boolean unboxed into a primitive field, so passing null throws
     * NullPointerException here and in the constructor below.
     */
    public BYOProfileConfigurationEntity(Integer id, byte[] data, Boolean deleted, String payloadId, String payloadUUID) {
        this.id = id;
        this.data = copyByteArray(data);
        this.deleted = deleted;
        this.payloadId = checkStringForUnicodeCompliance(payloadId);
        this.payloadUUID = checkStringForUnicodeCompliance(payloadUUID);
    }

    public BYOProfileConfigurationEntity(byte[] data, Boolean deleted, String payloadId, String payloadUUID) {
        this.data = copyByteArray(data);
        this.deleted = deleted;
        this.payloadId = checkStringForUnicodeCompliance(payloadId);
        this.payloadUUID = checkStringForUnicodeCompliance(payloadUUID);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public byte[] getData() {
        // Returns a clone, so edits to the returned array never reach the stored data; a null
        // field returns null.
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
        this.payloadId = checkStringForUnicodeCompliance(payloadId);
    }

    public String getPayloadUUID() {
        return payloadUUID;
    }

    public void setPayloadUUID(String payloadUUID) {
        this.payloadUUID = checkStringForUnicodeCompliance(payloadUUID);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes the array content, and equals uses Arrays.equals, so two
        // instances holding equal bytes in separate arrays are equal. Booleans add 1231 or 1237.
        // Example: data null and deleted true give 31*1 + 0 = 31, then 31*31 + 1231 = 2192.
        result = prime * result + Arrays.hashCode(data);
        result = prime * result + (deleted ? 1231 : 1237);
        // id takes part in both the hash and equality, and the database fills it in on insert, so
        // the hash of a new instance changes once it is saved.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((payloadId == null) ? 0 : payloadId.hashCode());
        result = prime * result + ((payloadUUID == null) ? 0 : payloadUUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BYOProfileConfigurationEntity other = (BYOProfileConfigurationEntity) obj;
        if (!Arrays.equals(data, other.data))
            return false;
        if (deleted != other.deleted)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (payloadId == null) {
            if (other.payloadId != null)
                return false;
        } else if (!payloadId.equals(other.payloadId))
            return false;
        if (payloadUUID == null) {
            if (other.payloadUUID != null)
                return false;
        } else if (!payloadUUID.equals(other.payloadUUID))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte of the payload, so the output grows with the length of
        // data.
        return "BYOProfileConfigurationEntity{" +
                "id='" + id + "'" +
                ", data='" + Arrays.toString(data) + "'" +
                ", deleted='" + deleted + "'" +
                ", payloadId='" + payloadId + "'" +
                ", payloadUUID='" + payloadUUID + "'" +
                "}";
    }

    /**
     * For a byte array, clone copies every element. Null passes through as null rather than
     * becoming an empty array.
     */
    private byte[] copyByteArray(byte[] array) {
        if (array != null) {
            return array.clone();
        }

        return null;
    }

}
