/*
 * Represents one queued patch entry linking a device and a software title to the patch it has and
 * the patch it needs, built from values or from the current row of a result set. equals and
 * hashCode both use all five int fields, including the row id, so they stay consistent with each
 * other for hash-based collections.
 */
package com.pelreren.jss.patch;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PatchQueue
{
    private int id;
    private int deviceId;
    private int havePatchId = -1;
    private int needPatchId = -1;
    private int softwareTitleId;

    public PatchQueue(int softwareTitleId, int deviceId, int havePatchId, int needPatchId)
    {
        this.softwareTitleId = softwareTitleId;
        this.deviceId = deviceId;
        this.havePatchId = havePatchId;
        this.needPatchId = needPatchId;
    }

    /**
     * Column names differ from the field names: max_patch_id fills needPatchId and
     * software_title_id fills softwareTitleId; a SQL NULL in any column reads as 0 through getInt.
     */
    public PatchQueue(ResultSet rs) throws SQLException
    {
        this.id = rs.getInt("id");
        this.deviceId = rs.getInt("device_id");
        this.havePatchId = rs.getInt("have_patch_id");
        this.needPatchId = rs.getInt("max_patch_id");
        this.softwareTitleId = rs.getInt("software_title_id");
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getSoftwareTitleId()
    {
        return this.softwareTitleId;
    }

    public void setSoftwareTitleId(int softwareTitleId)
    {
        this.softwareTitleId = softwareTitleId;
    }

    public int getDeviceId()
    {
        return this.deviceId;
    }

    public void setDeviceId(int deviceId)
    {
        this.deviceId = deviceId;
    }

    public int getHavePatchId()
    {
        return this.havePatchId;
    }

    public void setHavePatchId(int havePatchId)
    {
        this.havePatchId = havePatchId;
    }

    public int getNeedPatchId()
    {
        return this.needPatchId;
    }

    public void setNeedPatchId(int needPatchId)
    {
        this.needPatchId = needPatchId;
    }

    @Override
    public String toString()
    {
        return "PatchQueue [id=" + this.id + ", deviceId=" + this.deviceId + ", havePatchId=" + this.havePatchId
                + ", needPatchId=" + this.needPatchId + ", softwareTitleId=" + this.softwareTitleId + "]";
    }

    @Override
    public int hashCode()
    {
        int PRIME = 31;
        int result = 1;
        // Folds the fields with the usual 31 multiplier, letting int overflow wrap; e.g. deviceId
        // 1 and the rest 0 gives 32, then 992, 30752, 953312 and finally 29552672.
        result = 31 * result + this.deviceId;
        result = 31 * result + this.havePatchId;
        result = 31 * result + this.id;
        result = 31 * result + this.needPatchId;
        result = 31 * result + this.softwareTitleId;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match means an instance of a subclass never equals a PatchQueue.
        if (getClass() != obj.getClass())
            return false;
        PatchQueue other = (PatchQueue)obj;
        if (this.deviceId != other.deviceId)
            return false;
        if (this.havePatchId != other.havePatchId)
            return false;
        // Because id takes part, an entry built from values (id 0) differs from the same entry
        // read back with a nonzero stored id.
        if (this.id != other.id)
            return false;
        if (this.needPatchId != other.needPatchId)
            return false;
        if (this.softwareTitleId != other.softwareTitleId)
            return false;
        return true;
    }
}
