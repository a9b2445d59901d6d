package com.pelreren.jss.database.schema.changeactions._9_6_3;

/**
 * A pre-stage and one MAC address scoped to it. Equal when both values are equal, so a set keeps
 * each pair once.
 */
public class PreStageMacAddress
{
    private final int preStageId;
    /**
     * Both fields are final, so the hash cannot change while the pair sits in a set.
     */
    private final String macAddress;

    public PreStageMacAddress (int preStageId, String macAddress)
    {
        this.preStageId = preStageId;
        this.macAddress = macAddress;
    }

    public int getPreStageId ()
    {
        return preStageId;
    }

    public String getMacAddress ()
    {
        return macAddress;
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof PreStageMacAddress))
            return false;
        PreStageMacAddress other = (PreStageMacAddress) obj;
        return preStageId == other.preStageId
            && (macAddress == null ? other.macAddress == null : macAddress.equals (other.macAddress));
    }

    @Override
    public int hashCode ()
    {
        // Uses the same fields as equals, so equal pairs hash alike. A null address adds 0:
        // pre-stage 2 with a null address hashes to 62.
        return 31 * preStageId + (macAddress == null ? 0 : macAddress.hashCode ());
    }
}
