package com.pelreren.jss.dal.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.data.domain.Persistable;

/**
 * The assignment of an attachment to an object, row of the table attachment_assignments. An
 * attachment can be assigned to several objects, so a row is identified by the attachment id
 * (the id) together with the object's type and id. Whether the row is new is kept by the caller
 * (notNewAnymore), so that a save inserts a new row and merges a known one.
 */
@Entity
@Table(name = "attachment_assignments")
@IdClass(AttachmentAssignmentEntity.Key.class)
public class AttachmentAssignmentEntity extends AbstractEntity implements Persistable<Integer>
{
    private static final long serialVersionUID = 5726233117451627593L;

    /**
     * The identity of a row.
     */
    public static class Key implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private Integer id;
        private String objectType;
        private Integer objectId;

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof Key))
            {
                return false;
            }
            Key other = (Key) o;
            // All three parts are compared, so one attachment assigned to two objects gives two
            // different keys.
            return Objects.equals(objectId, other.objectId) && Objects.equals(id, other.id) && Objects.equals(objectType, other.objectType);
        }

        @Override
        public int hashCode()
        {
            // Built from the same three fields as equals, so equal keys hash alike. Null parts are
            // accepted.
            return Objects.hash(id, objectType, objectId);
        }
    }

    @Id
    @Column(name = "attachment_id")
    private Integer id;

    @Id
    @Column(name = "object_type")
    private String objectType;

    @Id
    @Column(name = "object_id")
    private Integer objectId;

    /**
     * This flag is not persisted and starts true on every instance, including ones the provider
     * loads. notNewAnymore must be called after a load or a save, or a Spring Data save tries to
     * insert an existing row again instead of merging it.
     */
    @Transient
    private boolean isNew = true;

    /**
     * Returns only the attachment id, not the whole key, so it does not identify a row by itself.
     */
    @Override
    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public void setObjectType(String objectType)
    {
        // objectType is part of the key. What is stored is the result of the compliance check,
        // which may differ from the argument.
        this.objectType = checkStringForUnicodeCompliance(objectType);
    }

    public Integer getObjectId()
    {
        return objectId;
    }

    public void setObjectId(Integer objectId)
    {
        this.objectId = objectId;
    }

    @Override
    public boolean isNew()
    {
        return isNew;
    }

    public void notNewAnymore()
    {
        this.isNew = false;
    }

    @Override
    public String toString()
    {
        return "AttachmentAssignmentEntity[id=" + id + ", objectType=" + objectType + ", objectId=" + objectId + "]";
    }
}
