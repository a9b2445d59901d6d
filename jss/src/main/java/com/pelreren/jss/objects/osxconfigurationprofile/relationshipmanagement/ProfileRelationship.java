/*
 * Pairs a payload type with a flag; RelationshipHelper adds the types whose flag is true and
 * removes those whose flag is false.
 */
package com.pelreren.jss.objects.osxconfigurationprofile.relationshipmanagement;

public class ProfileRelationship
{

    private String payloadType;
    private boolean contain;

    public ProfileRelationship(String payloadType, boolean shouldContain)
    {
        this.payloadType = payloadType;
        this.contain = shouldContain;
    }

    protected String getPayloadType()
    {
        return payloadType;
    }

    protected boolean shouldContain()
    {
        return contain;
    }
}
