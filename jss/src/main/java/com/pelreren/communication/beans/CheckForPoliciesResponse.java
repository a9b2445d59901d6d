/*
 * JAXB response bean bundling the result of a policy check: a change ID, five info beans (binary,
 * agent, helper, notification service, self service), computer info, distribution points, netboot
 * servers, several limits and flags, and the Policies list. Callers fill it only through setters,
 * one per field, and JAXB marshals the fields in the long propOrder sequence. Nested beans left
 * null are omitted, while the primitive long and boolean fields are always written.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Every propOrder entry must match a declared field and every field must be listed, so adding or
 * renaming a field means updating this list too, or JAXB fails when creating its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkForPoliciesResponse", propOrder = {
    "lastManagementFrameworkChangeID", "jamfBinaryInfo", "jamfAgentInfo", "jamfHelperInfo",
    "jamfNotificationServiceInfo", "jamfSelfServiceInfo", "computerInfo", "distributionPoints",
    "netbootServers", "enableUserLevelMdm", "updateBeaconsTimestamp", "httpMaxRetryMillis",
    "patchesAvailable", "maxPolicyLogBytes", "policies"
})
public class CheckForPoliciesResponse {

    // A primitive long, so an unset value marshals as 0.
    protected long lastManagementFrameworkChangeID;

    protected JamfBinaryInfo jamfBinaryInfo;

    protected JamfAgentInfo jamfAgentInfo;

    protected JamfHelperInfo jamfHelperInfo;

    protected JamfNotificationServiceInfo jamfNotificationServiceInfo;

    protected JamfSelfServiceInfo jamfSelfServiceInfo;

    protected ComputerInfo computerInfo;

    protected DistributionPoints distributionPoints;

    protected NetbootServers netbootServers;

    protected boolean enableUserLevelMdm;

    protected long updateBeaconsTimestamp;

    // The field names carry their units, milliseconds here and bytes for maxPolicyLogBytes; the
    // setters store values unchanged, with no conversion or range check.
    protected long httpMaxRetryMillis;

    protected boolean patchesAvailable;

    protected long maxPolicyLogBytes;

    // Last in propOrder, so the policy list is written after all the scalar settings.
    protected Policies policies;

    public void setLastManagementFrameworkChangeID(long value) {
        this.lastManagementFrameworkChangeID = value;
    }

    public void setJamfBinaryInfo(JamfBinaryInfo value) {
        this.jamfBinaryInfo = value;
    }

    public void setJamfAgentInfo(JamfAgentInfo value) {
        this.jamfAgentInfo = value;
    }

    public void setJamfHelperInfo(JamfHelperInfo value) {
        this.jamfHelperInfo = value;
    }

    public void setJamfNotificationServiceInfo(JamfNotificationServiceInfo value) {
        this.jamfNotificationServiceInfo = value;
    }

    public void setJamfSelfServiceInfo(JamfSelfServiceInfo value) {
        this.jamfSelfServiceInfo = value;
    }

    public void setComputerInfo(ComputerInfo value) {
        this.computerInfo = value;
    }

    public void setDistributionPoints(DistributionPoints value) {
        this.distributionPoints = value;
    }

    public void setNetbootServers(NetbootServers value) {
        this.netbootServers = value;
    }

    public void setEnableUserLevelMdm(boolean value) {
        this.enableUserLevelMdm = value;
    }

    public void setUpdateBeaconsTimestamp(long value) {
        this.updateBeaconsTimestamp = value;
    }

    public void setHttpMaxRetryMillis(long value) {
        this.httpMaxRetryMillis = value;
    }

    public void setPatchesAvailable(boolean value) {
        this.patchesAvailable = value;
    }

    public void setMaxPolicyLogBytes(long value) {
        this.maxPolicyLogBytes = value;
    }

    public void setPolicies(Policies value) {
        this.policies = value;
    }
}
