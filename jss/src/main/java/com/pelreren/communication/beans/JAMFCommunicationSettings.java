package com.pelreren.communication.beans;

/**
 * How messages are marshalled: indented or not, and whether they are checked against the schema
 * of the message classes.
 */
public class JAMFCommunicationSettings
{
    /**
     * Both flags start false, so output is compact and unvalidated until they are set. This class
     * is not itself mapped to XML.
     */
    private boolean humanReadable;
    private boolean validateSchema;

    public boolean isHumanReadable()
    {
        return humanReadable;
    }

    public void setHumanReadable(boolean humanReadable)
    {
        this.humanReadable = humanReadable;
    }

    public boolean isValidateSchema()
    {
        return validateSchema;
    }

    public void setValidateSchema(boolean validateSchema)
    {
        this.validateSchema = validateSchema;
    }
}
