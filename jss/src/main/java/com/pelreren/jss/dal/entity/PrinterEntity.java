/*
 * Maps one printer row, holding its names, location, a default flag and the PPD file along with
 * the file's name and path. Every String setter passes its value through
 * checkStringForUnicodeCompliance before storing it. The number, the flag and the byte array are
 * stored unchanged.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A printer, row of the table printers; contents is the PPD file.
 */
@Entity
@Table(name = "printers")
public class PrinterEntity extends AbstractEntity
{
    private static final long serialVersionUID = 6230154393860103434L;

    /**
     * Filled by the database on insert; setId can also set it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "printer_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * A primitive int, so a new entity has category 0 until setCategoryID is called. The field
     * holds only the category's id, with no relation mapped.
     */
    @Column(name = "category_id")
    private int categoryID;

    /**
     * The column is uri, while the field and its accessors say deviceURI. JPQL uses deviceURI and
     * native SQL uses uri.
     */
    @Column(name = "uri")
    private String deviceURI;

    @Column(name = "cups_name")
    private String cupsName;

    @Column(name = "location")
    private String location;

    @Column(name = "model")
    private String model;

    @Column(name = "info")
    private String info;

    @Column(name = "notes")
    private String notes;

    /**
     * A primitive, so it is false unless it is set.
     */
    @Column(name = "make_default")
    private boolean makeDefault;

    @Column(name = "ppd")
    private String ppd;

    /**
     * ppd and ppdPath are separate strings next to the bytes in contents, and nothing in this
     * class keeps the three in step.
     */
    @Column(name = "ppd_path")
    private String ppdPath;

    /**
     * Holds the whole file in memory. getContents and setContents pass the array reference itself,
     * so changing that array afterwards changes the entity.
     */
    @Column(name = "contents")
    private byte[] contents;

    @Column(name = "os_requirements")
    private String osRequirements;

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

    public int getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(int categoryID)
    {
        this.categoryID = categoryID;
    }

    public String getDeviceURI()
    {
        return deviceURI;
    }

    public void setDeviceURI(String deviceURI)
    {
        this.deviceURI = checkStringForUnicodeCompliance(deviceURI);
    }

    public String getCupsName()
    {
        return cupsName;
    }

    public void setCupsName(String cupsName)
    {
        this.cupsName = checkStringForUnicodeCompliance(cupsName);
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = checkStringForUnicodeCompliance(location);
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = checkStringForUnicodeCompliance(model);
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = checkStringForUnicodeCompliance(info);
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = checkStringForUnicodeCompliance(notes);
    }

    public boolean isMakeDefault()
    {
        return makeDefault;
    }

    public void setMakeDefault(boolean makeDefault)
    {
        this.makeDefault = makeDefault;
    }

    public String getPpd()
    {
        return ppd;
    }

    public void setPpd(String ppd)
    {
        this.ppd = checkStringForUnicodeCompliance(ppd);
    }

    public String getPpdPath()
    {
        return ppdPath;
    }

    public void setPpdPath(String ppdPath)
    {
        this.ppdPath = checkStringForUnicodeCompliance(ppdPath);
    }

    public byte[] getContents()
    {
        return contents;
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents;
    }

    public String getOsRequirements()
    {
        return osRequirements;
    }

    public void setOsRequirements(String osRequirements)
    {
        this.osRequirements = checkStringForUnicodeCompliance(osRequirements);
    }

    @Override
    public String toString()
    {
        // Leaves out contents, so logging a printer does not print the PPD bytes.
        return "PrinterEntity[" + "id=" + id + ", " + "name=" + name + ", " + "categoryID=" + categoryID + ", " + "deviceURI=" + deviceURI + ", " + "cupsName=" + cupsName + ", " + "location=" + location + ", " + "model=" + model + ", " + "info=" + info + ", " + "notes=" + notes + ", " + "makeDefault=" + makeDefault + ", " + "ppd=" + ppd + ", " + "ppdPath=" + ppdPath + ", " + "osRequirements=" + osRequirements + "]";
    }
}
