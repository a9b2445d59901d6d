package com.pelreren.jss.objects.vppservice.beans;

/**
 * One entry of the error code list served with the services directory.
 */
public class ErrorCode
{
    /**
     * Both stay null when the entry omits them, which the directory's map cannot hold.
     */
    private Integer errorNumber = null;
    private String errorMessage = null;

    public Integer getErrorNumber()
    {
        return errorNumber;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
