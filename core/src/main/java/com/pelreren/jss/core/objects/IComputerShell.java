/*
 * Read-only contract for a computer's identity, MDM capability, MAC addresses, inventory username
 * and last enrollment date; it declares no setters.
 */
package com.pelreren.jss.core.objects;

import java.util.GregorianCalendar;

public interface IComputerShell
{

    public String getUdid();

    public int getID();

    public boolean isMDMCapable();

    public String getName();

    public String getMacAddress();

    /** for use in multi-adapter macs */
    public String getAltMacAddress();

    public String getInventoryUsername();

    public GregorianCalendar getLastEnrolledDate();
}
