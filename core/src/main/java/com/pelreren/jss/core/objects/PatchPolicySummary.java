package com.pelreren.jss.core.objects;

/**
 * This class provides Name and Software Title of a patch policy
 */
public class PatchPolicySummary
{
    //----------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------

    public String policyName;

    /**
     * Both fields are public and mutable, and callers read and assign them directly. The empty
     * constructor leaves both null.
     */
    public String softwareTitle;

    //----------------------------------------------------------------------------
    // Public Constructor
    //----------------------------------------------------------------------------

    /**
     * Constructs a new PatchPolicySummary object
     *
     * @param policyName Name of the patch policy
     * @param softwareTitle Software Title of the patch policy
     */
    public PatchPolicySummary(String policyName, String softwareTitle)
    {
        this.policyName = policyName;
        this.softwareTitle = softwareTitle;
    }

    /**
     * Constructs an empty PatchPolicySummary object
     */
    public PatchPolicySummary()
    {
    }
}
