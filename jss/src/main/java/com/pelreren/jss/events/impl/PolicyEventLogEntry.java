/*
 * Event log entry for a policy run. The full constructor passes the policy and target straight to
 * DeployableEventLogEntry, which reads ids, names and site from them.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.policy.Policy;

import org.joda.time.DateTime;

public class PolicyEventLogEntry extends DeployableEventLogEntry {
    public PolicyEventLogEntry() {}

    public PolicyEventLogEntry(Policy policy, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target) {
        super(policy, eventTimestamp, eventLogType, eventLogStatus, target);
    }
}
