package com.pelreren.jss.core.objects;

//This class simply defines what DARSA expects from an Computer.
public interface IComputer
{
    String getUdid();
    
    /**
     * Named getID, unlike the getId used by Computer and MobileIOSDevice.
     */
    int getID();
    
    public boolean isMDMCapable();
    
    public String getName();
}
