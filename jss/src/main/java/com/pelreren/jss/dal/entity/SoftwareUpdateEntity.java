/*
 * Maps one available-update row for a computer. It holds an internal name, a display name and a
 * version, all strings passed through checkStringForUnicodeCompliance, plus two flags.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A software update available to a computer, row of the table available_software_updates.
 */
@Entity
@Table(name = "available_software_updates")
public class SoftwareUpdateEntity extends AbstractEntity
{
    private static final long serialVersionUID = 2350990566347432658L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * Holds only the computer's id; no relation is mapped.
     */
    @Column(name = "computer_id")
    private Integer computerId;

    @Column(name = "name")
    private String name;

    @Column(name = "display_name")
    private String displayName;

    /**
     * Stored as text, not as a number, so a version such as 10.2.1 is kept just as the check
     * returns it.
     */
    @Column(name = "version")
    private String version;

    /**
     * Both flags are wrapper Booleans, so each has three states: true, false, or null when the
     * column is NULL or the value was never set. Callers that unbox them must handle null.
     */
    @Column(name = "recommended")
    private Boolean recommended;

    @Column(name = "restart_required")
    private Boolean restartRequired;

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

    public String getName()
    {
        return name;
    }

    /**
     * name and displayName are separate columns, and each is checked on its own.
     */
    public void setName(String name)
    {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = checkStringForUnicodeCompliance(displayName);
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = checkStringForUnicodeCompliance(version);
    }

    public Boolean getRecommended()
    {
        return recommended;
    }

    public void setRecommended(Boolean recommended)
    {
        this.recommended = recommended;
    }

    public Boolean getRestartRequired()
    {
        return restartRequired;
    }

    public void setRestartRequired(Boolean restartRequired)
    {
        this.restartRequired = restartRequired;
    }

    @Override
    public String toString()
    {
        // Prints every field, including null for any field that was never set.
        return "SoftwareUpdateEntity[" + "id=" + id + ", " + "computerId=" + computerId + ", " + "name=" + name + ", " + "displayName=" + displayName + ", " + "version=" + version + ", " + "recommended=" + recommended + ", " + "restartRequired=" + restartRequired + "]";
    }
}
