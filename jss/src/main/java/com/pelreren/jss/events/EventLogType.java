/*
 * Kinds of event log entries; toString returns the constant's name.
 */
package com.pelreren.jss.events;

public enum EventLogType {
    Install,
    Remove,
    Imaging;

    @Override
    public String toString() {
        return this.name();
    }
}
