/*
 * Builds a key-value payload dictionary that starts out with a fixed set of Payload* entries and
 * gives typed getters and setters over those keys. Each constructor chains to the no-argument one,
 * so the default entries are always written first and then overwritten by any arguments. Each
 * accessor reads or writes the map entry under the same key string the constructors use.
 */
package com.pelreren.jss.plist;

import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

import java.util.UUID;

public class DefaultDataDict extends LinkedHashMapDict {

    private static final long serialVersionUID = 1;

    public DefaultDataDict() {
        super();
        // A fresh random UUID is generated for each instance, so two default-constructed
        // dictionaries never share a PayloadUUID unless one is overwritten.
        put("PayloadUUID", UUID.randomUUID().toString());
        put("PayloadOrganization", "Example Organization");
        // Stored as an Integer, matching the type getPayloadVersion and setPayloadVersion use.
        put("PayloadVersion", 1);
        put("PayloadIdentifier", "com.pelreren.plist");
        put("PayloadDescription", "payload description");
        put("PayloadType", "payload type");
        put("PayloadDisplayName", "");
    }

    public DefaultDataDict(String payloadDescription, String payloadIdentifier, String payloadType) {
        // Calling this() first fills every default key, and the three puts below then replace only
        // those values, leaving the UUID, organization, version and display name at their
        // defaults.
        this();
        put("PayloadIdentifier", payloadIdentifier);
        put("PayloadDescription", payloadDescription);
        put("PayloadType", payloadType);
    }

    public DefaultDataDict(String payloadDescription, String payloadDisplayName, String payloadIdentifier, String payloadType) {
        this(payloadDescription, payloadIdentifier, payloadType);
        // Replaces the empty-string display name set by the no-argument constructor.
        put("PayloadDisplayName", payloadDisplayName);
    }

    public String getPayloadUUID() {
        // The cast throws ClassCastException if a non-String value was stored under this key
        // through the inherited map methods; the same holds for each typed getter below.
        return (String)get("PayloadUUID");
    }

    public void setPayloadUUID(String payloadUUID) {
        put("PayloadUUID", payloadUUID);
    }

    public String getPayloadType() {
        return (String)get("PayloadType");
    }

    public void setPayloadType(String payloadType) {
        put("PayloadType", payloadType);
    }

    public String getPayloadOrganization() {
        return (String)get("PayloadOrganization");
    }

    public void setPayloadOrganization(String payloadOrganization) {
        put("PayloadOrganization", payloadOrganization);
    }

    public String getPayloadIdentifier() {
        return (String)get("PayloadIdentifier");
    }

    public void setPayloadIdentifier(String payloadIdentifier) {
        put("PayloadIdentifier", payloadIdentifier);
    }

    public String getPayloadDisplayName() {
        return (String)get("PayloadDisplayName");
    }

    public void setPayloadDisplayName(String payloadDisplayName) {
        put("PayloadDisplayName", payloadDisplayName);
    }

    public String getPayloadDescription() {
        return (String)get("PayloadDescription");
    }

    public void setPayloadDescription(String payloadDescription) {
        put("PayloadDescription", payloadDescription);
    }

    public Integer getPayloadVersion() {
        // Matches the Integer put by the constructor, so a Long or other number stored under this
        // key would fail the cast.
        return (Integer)get("PayloadVersion");
    }

    public void setPayloadVersion(Integer payloadVersion) {
        put("PayloadVersion", payloadVersion);
    }

    public String getPayloadEnabled() {
        // No constructor stores PayloadEnabled, so this key is absent until setPayloadEnabled is
        // called.
        return (String)get("PayloadEnabled");
    }

    public void setPayloadEnabled(String payloadEnabled) {
        put("PayloadEnabled", payloadEnabled);
    }

}
