/*
 * Maps one row of jss_audit to a JPA entity recording an audited action: who, when as a long
 * millisecond count, what, the class name of what, and where. It also holds type and id pairs for
 * a primary object and a child object. The four-argument constructor fills who, when, what and
 * where, leaving the object fields at 0 and whatClassName null for the setters to fill. String
 * inputs pass through the inherited compliance check, while ints and the timestamp are stored as
 * given. Equality and hash code cover every field except the generated id.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

@Entity
@Table(name = "jss_audit")
public class JSSAuditEntity extends AbstractEntity
{
    private static final long serialVersionUID = -1707695915196478375L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "jss_audit_id")
    private Integer id;

    /**
     * This is a plain int code; nothing in this class maps it to an object type.
     */
    @Column(name = "primary_object_type")
    private int primaryObjectTypeId;

    @Column(name = "primary_object_id")
    private int primaryObjectId;

    @Column(name = "child_object_type")
    private int childObjectTypeId;

    @Column(name = "child_object_id")
    private int childObjectId;
    
    @Column(name = "audit_who")
    private String who;

    @Column(name = "audit_when")
    private long when;

    @Column(name = "audit_what")
    private String what;

    @Column(name = "audit_what_class_name")
    private String whatClassName;

    @Column(name = "audit_where")
    private String where;

    /**
     * JPA needs this no-argument constructor, because declaring the four-argument one stops Java
     * from supplying a default.
     */
    public JSSAuditEntity()
    {
    }

    /**
     * No unit conversion is applied to timeInMillis; it goes into when as passed. The three
     * strings are stored as returned by the inherited check.
     */
    public JSSAuditEntity(String user, long timeInMillis, String what, String where)
    {
        this.who = checkStringForUnicodeCompliance(user);
        this.when = timeInMillis;
        this.what = checkStringForUnicodeCompliance(what);
        this.where = checkStringForUnicodeCompliance(where);
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public int getPrimaryObjectTypeId()
    {
        return primaryObjectTypeId;
    }

    public void setPrimaryObjectTypeId(int primaryObjectTypeId)
    {
        this.primaryObjectTypeId = primaryObjectTypeId;
    }

    public int getPrimaryObjectId()
    {
        return primaryObjectId;
    }

    public void setPrimaryObjectId(int primaryObjectId)
    {
        this.primaryObjectId = primaryObjectId;
    }

    public int getChildObjectTypeId()
    {
        return childObjectTypeId;
    }

    public void setChildObjectTypeId(int childObjectTypeId)
    {
        this.childObjectTypeId = childObjectTypeId;
    }

    public int getChildObjectId()
    {
        return childObjectId;
    }

    public void setChildObjectId(int childObjectId)
    {
        this.childObjectId = childObjectId;
    }
    
    public String getWho()
    {
        return who;
    }

    public void setWho(String who)
    {
        this.who = checkStringForUnicodeCompliance(who);
    }

    public long getWhen()
    {
        return when;
    }

    public void setWhen(long when)
    {
        this.when = when;
    }

    public String getWhat()
    {
        return what;
    }

    public void setWhat(String what)
    {
        this.what = checkStringForUnicodeCompliance(what);
    }

    public String getWhatClassName()
    {
        return whatClassName;
    }

    public void setWhatClassName(String whatClassName)
    {
        this.whatClassName = checkStringForUnicodeCompliance(whatClassName);
    }

    public String getWhere()
    {
        return where;
    }

    public void setWhere(String where)
    {
        this.where = checkStringForUnicodeCompliance(where);
    }

    @Override
    public String toString()
    {
        // Unlike the hard drive entities, each value is labelled with its field name, id included.
        return new ToStringBuilder(this).append("id", id).append("primaryObjectTypeId", primaryObjectTypeId)
                .append("primaryObjectId", primaryObjectId).append("childObjectTypeId", childObjectTypeId)
                .append("childObjectId", childObjectId).append("who", who).append("when", when)
                .append("what", what).append("whatClassName", whatClassName).append("where", where).toString();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        final JSSAuditEntity that = (JSSAuditEntity) o;
        // The field order differs from hashCode (when comes before who here), but both cover the
        // same nine fields, which keeps the equals and hashCode contract.
        return new EqualsBuilder().append(this.primaryObjectTypeId, that.primaryObjectTypeId)
                .append(this.primaryObjectId, that.primaryObjectId)
                .append(this.childObjectTypeId, that.childObjectTypeId)
                .append(this.childObjectId, that.childObjectId).append(this.when, that.when)
                .append(this.who, that.who).append(this.what, that.what)
                .append(this.whatClassName, that.whatClassName).append(this.where, that.where).isEquals();
    }

    @Override
    public int hashCode()
    {
        // 17 and 37 are the builder's seed and multiplier, and the builder requires them to be
        // odd. Changing them changes every hash value but not equality.
        return new HashCodeBuilder(17, 37).append(this.primaryObjectTypeId).append(this.primaryObjectId)
                .append(this.childObjectTypeId).append(this.childObjectId).append(this.who).append(this.when)
                .append(this.what).append(this.whatClassName).append(this.where).toHashCode();
    }
}
