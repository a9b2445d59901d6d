/*
 * Holds one mobile device's record as plain mutable properties: ID, name, managed flag, device
 * certificate, UDID, push token and magic, OS details, two MAC addresses, disk figures and model
 * identifier. Each setter stores its argument unchecked and each getter returns it back, so unset
 * strings and the certificate read as null, ints as 0 and managed as false.
 */
package com.pelreren.jss.core.objects;

import java.security.cert.X509Certificate;

public class MobileIOSDevice
{
    private int id;
    private String name;
    /**
     * Defaults to false, so a newly built device reads as unmanaged until setManaged(true) is
     * called.
     */
    private boolean managed;
    /**
     * Stored by reference; the getter returns the same certificate object that was passed in.
     */
    private X509Certificate deviceCertificate;
    private String udid;
    private String apnToken;
    private String pushMagic;
    private String serialNumber;
    private String operatingSystemVersion;
    private String operatingSystemBuild;
    /**
     * Wi-Fi and Bluetooth addresses are kept apart, each with its own getter and setter.
     */
    private String wifiMacAddress;
    private String bluetoothMacAddress;
    /**
     * Whole megabytes in an int; nothing ties available space to size, so available can exceed
     * size if set that way.
     */
    private int diskSizeMB;
    private int diskAvailableMB;
    /**
     * Not computed from the two disk sizes: setting size 32000 and available 8000 leaves this at
     * its prior value, and the matching 75 must be set explicitly.
     */
    private int diskPercentFull;
    private String modelIdentifier;
    
    public int getId()
    {
        return id;
    }
    
    public void setId( int id )
    {
        this.id = id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName( String name )
    {
        this.name = name;
    }
    
    public boolean isManaged()
    {
        return managed;
    }
    
    public void setManaged( boolean managed )
    {
        this.managed = managed;
    }
    
    public X509Certificate getDeviceCertificate()
    {
        return deviceCertificate;
    }
    
    public void setDeviceCertificate( X509Certificate deviceCertificate )
    {
        this.deviceCertificate = deviceCertificate;
    }
    
    public String getUdid()
    {
        return udid;
    }
    
    public void setUdid( String udid )
    {
        this.udid = udid;
    }
    
    public String getApnToken()
    {
        return apnToken;
    }
    
    public void setApnToken( String apnToken )
    {
        this.apnToken = apnToken;
    }
    
    public String getPushMagic()
    {
        return pushMagic;
    }
    
    public void setPushMagic( String pushMagic )
    {
        this.pushMagic = pushMagic;
    }
    
    public String getSerialNumber()
    {
        return serialNumber;
    }
    
    public void setSerialNumber( String serialNumber )
    {
        this.serialNumber = serialNumber;
    }
    
    public String getOperatingSystemVersion()
    {
        return operatingSystemVersion;
    }
    
    public void setOperatingSystemVersion( String operatingSystemVersion )
    {
        this.operatingSystemVersion = operatingSystemVersion;
    }
    
    public String getOperatingSystemBuild()
    {
        return operatingSystemBuild;
    }
    
    public void setOperatingSystemBuild( String operatingSystemBuild )
    {
        this.operatingSystemBuild = operatingSystemBuild;
    }
    
    public String getWifiMacAddress()
    {
        return wifiMacAddress;
    }
    
    public void setWifiMacAddress( String wifiMacAddress )
    {
        this.wifiMacAddress = wifiMacAddress;
    }
    
    public String getBluetoothMacAddress()
    {
        return bluetoothMacAddress;
    }
    
    public void setBluetoothMacAddress( String bluetoothMacAddress )
    {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }
    
    public int getDiskSizeMB()
    {
        return diskSizeMB;
    }
    
    public void setDiskSizeMB( int diskSizeMB )
    {
        this.diskSizeMB = diskSizeMB;
    }
    
    public int getDiskAvailableMB()
    {
        return diskAvailableMB;
    }
    
    /**
     * Accepts negative values too; none of the int setters here perform range checks.
     */
    public void setDiskAvailableMB( int diskAvailableMB )
    {
        this.diskAvailableMB = diskAvailableMB;
    }
    
    public int getDiskPercentFull()
    {
        return diskPercentFull;
    }
    
    public void setDiskPercentFull( int diskPercentFull )
    {
        this.diskPercentFull = diskPercentFull;
    }

    public String getModelIdentifier()
    {
        return modelIdentifier;
    }

    public void setModelIdentifier( String modelIdentifier )
    {
        this.modelIdentifier = modelIdentifier;
    }
    
}
