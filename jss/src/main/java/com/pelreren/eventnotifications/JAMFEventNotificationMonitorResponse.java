package com.pelreren.eventnotifications;

/**
 * A monitor's answer to an event. A return code of 0 with no exception means the object is the
 * monitor's result; any other code, or an exception, marks the answer as failed.
 */
public class JAMFEventNotificationMonitorResponse
{
    private final JAMFEventNotificationMonitor monitor;
    /**
     * Starts at 0, so an answer whose code is never set counts as successful unless an exception
     * is set.
     */
    private int returnCode = 0;
    private Exception exception;
    /**
     * The result, read only while the return code is 0 and no exception is set.
     */
    private Object object;

    public JAMFEventNotificationMonitorResponse(JAMFEventNotificationMonitor monitor)
    {
        this.monitor = monitor;
    }

    /**
     * The monitor that gave this answer.
     */
    public JAMFEventNotificationMonitor getMonitor()
    {
        return monitor;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public Object getObject()
    {
        return object;
    }

    public void setObject(Object object)
    {
        this.object = object;
    }
}
