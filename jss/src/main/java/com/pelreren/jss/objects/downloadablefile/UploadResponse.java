package com.pelreren.jss.objects.downloadablefile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML answer to a distribution file upload: the id of the object the file belongs to, whether
 * the transfer worked (it counts as working until a step fails), why not, how many bytes arrived
 * and their MD5.
 */
@XmlRootElement(name = "uploadResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class UploadResponse
{
    /**
     * Stays -1 until an object id is set. receivedSize starts at 0 and message and md5 start as
     * empty strings, so none of them is null unless a setter passes null.
     */
    private int id = -1;
    private boolean successful = true;
    private String message = "";
    private long receivedSize;
    private String md5 = "";

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public long getReceivedSize()
    {
        return receivedSize;
    }

    public void setReceivedSize(long receivedSize)
    {
        this.receivedSize = receivedSize;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }
}
