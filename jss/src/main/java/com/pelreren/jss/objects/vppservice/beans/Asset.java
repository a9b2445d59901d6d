package com.pelreren.jss.objects.vppservice.beans;

/**
 * One asset (app or book) of the VPP account as the getVPPAssets service reports it,
 * with its license counts when they were asked for.
 */
public class Asset
{
    private String adamIdStr = null;
    private String pricingParam = null;
    /**
     * Counts stay 0 when the reply omits them, so 0 cannot tell an unreported count from a real
     * zero.
     */
    private int totalCount = 0;
    private int assignedCount = 0;
    private boolean deviceAssignable = false;

    public String getAdamIdStr()
    {
        return adamIdStr;
    }

    public String getPricingParam()
    {
        return pricingParam;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public int getAssignedCount()
    {
        return assignedCount;
    }

    public boolean getDeviceAssignable()
    {
        return deviceAssignable;
    }
}
