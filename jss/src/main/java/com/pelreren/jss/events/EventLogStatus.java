package com.pelreren.jss.events;

import com.pelreren.jss.deployment.DeploymentStatus;

public enum EventLogStatus {

    Started,
    Completed,
    Failed,
    Cancelled;

    @Override
    public String toString() {
        // Returns the constant name, which fromString matches exactly and case-sensitively.
        return this.name();
    }

    /**
     * Finds the status whose name matches the string supplied.
     *
     * @param name status name
     * @return the matching status, or null if none matches
     */
    public static EventLogStatus fromString(String name) {
        for (EventLogStatus eventLogStatus : EventLogStatus.values()) {
            if (eventLogStatus.toString().equals(name)) {
                return eventLogStatus;
            }
        }
        return null;
    }

    /**
     * This method will convert a deployment status to an event status.
     * PENDING maps to Started; other statuses are matched by description.
     *
     * @param deploymentStatus the deployment status to convert
     * @return the matching event status, or null
     */
    public static EventLogStatus valueOf(DeploymentStatus deploymentStatus) {
        if (deploymentStatus == null) {
            return null;
        }

        // PENDING is mapped explicitly; other statuses match only when their description equals a
        // constant name exactly, otherwise null.
        if (deploymentStatus == DeploymentStatus.PENDING) {
            return Started;
        }

        return fromString(deploymentStatus.getDescription());
    }
}
