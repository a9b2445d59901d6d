/*
 * Carries the details of one software update for one computer as plain get/set properties, with
 * both ids defaulting to -1, the texts to empty strings and the two flags to false. Its equals and
 * hashCode are built on the same six fields, so instances can be compared or kept in a HashSet or
 * HashMap by content rather than by stored id.
 */
package com.pelreren.jss.objects.computer.softwareupdate;

import java.util.Objects;

/**
 * A software update available to a computer. An id of -1 marks one not stored yet. Equality leaves
 * out the id, so an update from a new report matches the stored row for the same update.
 */
public class SoftwareUpdate {

    private Integer id = -1;
    /**
     * Unlike id this is a primitive int, so it is never null and takes part in equals and hashCode
     * by value.
     */
    private int computerId = -1;
    private String name = "";
    private String displayName = "";
    private String version = "";
    private boolean recommended;
    private boolean restartRequired;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getComputerId() {
        return computerId;
    }

    public void setComputerId(int computerId) {
        this.computerId = computerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean getRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public boolean getRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain SoftwareUpdate, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SoftwareUpdate other = (SoftwareUpdate) obj;
        // Strings go through Objects.equals, so two null names, display names or versions count as
        // equal instead of throwing.
        return computerId == other.computerId && recommended == other.recommended
                && restartRequired == other.restartRequired && Objects.equals(name, other.name)
                && Objects.equals(displayName, other.displayName) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares; adding a field to one without the other
        // breaks lookups in hash-based collections.
        return Objects.hash(computerId, name, displayName, version, recommended, restartRequired);
    }
}
