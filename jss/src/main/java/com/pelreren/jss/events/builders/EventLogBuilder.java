/*
 * Common contract for classes that assemble a list of event log entries on demand.
 */
package com.pelreren.jss.events.builders;

import com.pelreren.jss.events.EventLogEntry;

import java.util.List;

public interface EventLogBuilder {
    List<EventLogEntry> build();
}
