/*
 * Maps one package receipt row. computerId is a plain integer column, not a JPA relation, so no
 * computer entity is loaded with it.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A package receipt reported by a computer, row of the table package_receipts.
 */
@Entity
@Table(name = "package_receipts")
public class PackageReceiptEntity extends AbstractEntity
{
    private static final long serialVersionUID = 7726393127497632962L;

    /**
     * The database fills this on insert through IDENTITY; setId also allows setting it directly.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * A wrapper Integer, so it stays null until it is set.
     */
    @Column(name = "computer_id")
    private Integer computerId;

    @Column(name = "package_name")
    private String packageName;

    @Column(name = "type")
    private String type;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getComputerId()
    {
        return computerId;
    }

    public void setComputerId(Integer computerId)
    {
        this.computerId = computerId;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        // Both string setters store what checkStringForUnicodeCompliance returns rather than the
        // raw argument, while the integer setters store their values as given.
        this.packageName = checkStringForUnicodeCompliance(packageName);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = checkStringForUnicodeCompliance(type);
    }

    @Override
    public String toString()
    {
        return "PackageReceiptEntity[" + "id=" + id + ", " + "computerId=" + computerId + ", " + "packageName=" + packageName + ", " + "type=" + type + "]";
    }
}
