/*
 * Maps one row of attachments to a file name, a type and the raw bytes of the file. The name and
 * type pass through checkStringForUnicodeCompliance. The bytes are stored and returned as the same
 * array reference, with no check or copy, so any change a caller makes to that array shows up in
 * the entity.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A file attached to objects, row of the table attachments; the objects it is attached to are in attachment_assignments.
 */
@Entity
@Table(name = "attachments")
public class FileAttachmentEntity extends AbstractEntity
{
    private static final long serialVersionUID = 3352930236734262315L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "attachment_id")
    private Integer id;

    @Column(name = "filename")
    private String filename;

    @Column(name = "contents")
    private byte[] contents;

    @Column(name = "file_type")
    private String fileType;

    public FileAttachmentEntity()
    {
    }

    /**
     * Sets the id directly, so it can rebuild an attachment that already has a row; the name and
     * type go through their setters and so through the check.
     */
    public FileAttachmentEntity(Integer id, String filename, byte[] contents, String fileType)
    {
        this.id = id;
        setFilename(filename);
        this.contents = contents;
        setFileType(fileType);
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = checkStringForUnicodeCompliance(filename);
    }

    public byte[] getContents()
    {
        return contents;
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = checkStringForUnicodeCompliance(fileType);
    }

    @Override
    public String toString()
    {
        // Leaves the contents out, so printing an attachment does not dump the file's bytes.
        return "FileAttachmentEntity[" + "id=" + id + ", " + "filename=" + filename + ", " + "fileType=" + fileType + "]";
    }
}
