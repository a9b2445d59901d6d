package com.pelreren.eventnotifications.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;

/**
 * A computer finished running a policy (or a patch policy). The event is its own event object, so
 * the policy and its outcome go out with the computer.
 */
public class ComputerPolicyFinished extends EventType implements JAMFEventObject
{
    private final ComputerEventShell computer;
    /**
     * Not final: the policy and outcome are set after construction, and read 0 and false until
     * then.
     */
    private int policyID;
    private boolean successful;

    public ComputerPolicyFinished(ComputerEventShell computer)
    {
        super(EventTypeIdentifier.ComputerPolicyFinished, null);
        this.computer = computer;
    }

    /**
     * Kept out of serialization, which would otherwise recurse through this self-reference.
     */
    @JsonIgnore
    @Override
    public JAMFEventObject getEventObject()
    {
        return this;
    }

    public ComputerEventShell getComputer()
    {
        return computer;
    }

    public int getPolicyID()
    {
        return policyID;
    }

    public void setPolicyID(int policyID)
    {
        this.policyID = policyID;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }
}
