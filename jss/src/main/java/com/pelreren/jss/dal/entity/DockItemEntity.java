/*
 * Maps one row of dock_items to an id and four text columns, and each text value goes through
 * checkStringForUnicodeCompliance in its setter before it is kept.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A dock item (application, file or folder for the dock), row of the table dock_items.
 */
@Entity
@Table(name = "dock_items")
public class DockItemEntity extends AbstractEntity
{
    private static final long serialVersionUID = -6474617331567342095L;

    /**
     * Assigned by the database's identity column on insert; null on an item not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dock_item_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * Held as free text; no set of allowed values is checked here.
     */
    @Column(name = "type")
    private String type;

    @Column(name = "path")
    private String path;

    /**
     * A text column, unlike the byte contents of a file attachment; like the other strings, it
     * passes the compliance check.
     */
    @Column(name = "contents")
    private String contents;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = checkStringForUnicodeCompliance(type);
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = checkStringForUnicodeCompliance(path);
    }

    public String getContents()
    {
        return contents;
    }

    public void setContents(String contents)
    {
        this.contents = checkStringForUnicodeCompliance(contents);
    }

    @Override
    public String toString()
    {
        // Prints every column including the contents, so long contents give a long string.
        return "DockItemEntity[" + "id=" + id + ", " + "name=" + name + ", " + "type=" + type + ", " + "path=" + path + ", " + "contents=" + contents + "]";
    }
}
