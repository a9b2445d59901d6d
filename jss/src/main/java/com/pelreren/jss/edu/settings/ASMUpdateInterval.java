/*
 * Holds the schedule for a recurring update: a frequency type, an integer offset and a time of
 * day, with value equality over all three and a copy method. The nested enum gives each frequency
 * a display label and an integer code, and the school-manager instance constructor turns a stored
 * integer back into a type with fromValue.
 */
package com.pelreren.jss.edu.settings;

import org.joda.time.DateTime;

public class ASMUpdateInterval {
    private ASMUpdateIntervalType intervalType;
    private int intervalOffset = 0;
    private DateTime updateTime;

    /**
     * A new interval starts as NEVER with offset 0 and no update time, so getUpdateTime returns
     * null until it is set.
     */
    public ASMUpdateInterval() {
        this.intervalType = ASMUpdateIntervalType.NEVER;
    }

    public ASMUpdateInterval.ASMUpdateIntervalType getIntervalType() {
        return this.intervalType;
    }

    public void setIntervalType(ASMUpdateInterval.ASMUpdateIntervalType intervalType) {
        this.intervalType = intervalType;
    }

    public int getIntervalOffset() {
        return this.intervalOffset;
    }

    public void setIntervalOffset(int intervalOffset) {
        this.intervalOffset = intervalOffset;
    }

    public DateTime getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(DateTime updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Equal only when offset, type and update time all match; Joda DateTime.equals also compares
     * chronology and zone, so the same instant held in two different zones is not equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ASMUpdateInterval that = (ASMUpdateInterval)o;
            if (this.intervalOffset != that.intervalOffset) {
                return false;
            } else if (this.intervalType != that.intervalType) {
                return false;
            } else {
                return this.updateTime != null ? this.updateTime.equals(that.updateTime) : that.updateTime == null;
            }
        } else {
            return false;
        }
    }

    /**
     * Combines the same three fields that equals compares, so equal intervals produce equal
     * hashes.
     */
    public int hashCode() {
        int result = this.intervalType != null ? this.intervalType.hashCode() : 0;
        result = 31 * result + this.intervalOffset;
        result = 31 * result + (this.updateTime != null ? this.updateTime.hashCode() : 0);
        return result;
    }

    /**
     * The DateTime is shared rather than cloned; Joda DateTime is immutable, so only setUpdateTime
     * can change what either object holds.
     */
    public ASMUpdateInterval getCopy() {
        ASMUpdateInterval copy = new ASMUpdateInterval();
        copy.setIntervalOffset(this.getIntervalOffset());
        copy.setIntervalType(this.getIntervalType());
        copy.setUpdateTime(this.getUpdateTime());
        return copy;
    }

    public static enum ASMUpdateIntervalType {
        NEVER("Never", 0),
        DAILY("Once a day", 1),
        WEEKLY("Once a week", 2),
        BIWEEKLY("Every other week", 3),
        MONTHLY("Once a month", 4);

        private String string;
        private int value;

        private ASMUpdateIntervalType(String string, int value) {
            this.string = string;
            this.value = value;
        }

        /**
         * Linear search by integer code; a code with no constant, such as 5, returns null rather
         * than throwing, so the caller gets a null interval type.
         */
        public static ASMUpdateIntervalType fromValue(int intValue) {
            ASMUpdateIntervalType[] types = values();
            int length = types.length;

            for(int i = 0; i < length; ++i) {
                ASMUpdateIntervalType type = types[i];
                if (type.value == intValue) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Returns the display label, so BIWEEKLY prints as "Every other week"; use name() where
         * the constant name is needed.
         */
        public String toString() {
            return this.string;
        }

        public int toValue() {
            return this.value;
        }
    }
}
