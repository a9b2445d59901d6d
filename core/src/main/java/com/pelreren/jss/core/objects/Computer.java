/*
 * Holds one computer's record as plain mutable properties: numeric ID, name, device certificate,
 * UDID, two push token and magic pairs, and hardware and OS details. Every setter stores its
 * argument as given with no validation, and nothing is derived, so each getter returns exactly
 * what was last set, or null (0 for the ID) if never set.
 */
package com.pelreren.jss.core.objects;

import java.security.cert.X509Certificate;

public class Computer
{
    /**
     * Defaults to 0 until setId is called, so this class alone cannot tell an ID of 0 apart from
     * an unset one.
     */
    private int id;
    private String name;
    /**
     * Held by reference: setDeviceCertificate stores the passed certificate object and
     * getDeviceCertificate returns that same object.
     */
    private X509Certificate deviceCertificate;
    private String udid;
    
    // the token and push magic for the user of the client device, and might also contain paired devices
    private String userApnToken;
    /**
     * Kept separate from pushMagic below, so setting the device pair leaves this user pair
     * untouched and the reverse.
     */
    private String userPushMagic;
    
    // the push token and magic for the MDM-enrolled client device
    private String apnToken;
    /**
     * Read and written only through getPushMagic and setPushMagic, independent of userPushMagic
     * above.
     */
    private String pushMagic;
    
    private String serialNumber;
    private String operatingSystemVersion;
    private String operatingSystemBuild;
    /**
     * A single address string; unlike MobileIOSDevice, this class keeps no separate Wi-Fi or
     * Bluetooth address.
     */
    private String macAddress;
    private String assetTag;
    private String modelIdentifier;
    
    public int getId()
    {
        return id;
    }
    
    /**
     * Accepts any int, including 0 or negative values, with no check.
     */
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
    
    public String getUserApnToken()
    {
        return userApnToken;
    }
    
    public void setUserApnToken( String userApnToken )
    {
        this.userApnToken = userApnToken;
    }
    
    public String getUserPushMagic()
    {
        return userPushMagic;
    }
    
    public void setUserPushMagic( String userPushMagic )
    {
        this.userPushMagic = userPushMagic;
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

    public String getModelIdentifier()
    {
        return modelIdentifier;
    }

    public void setModelIdentifier( String modelIdentifier )
    {
        this.modelIdentifier = modelIdentifier;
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

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress( String macAddress )
    {
        this.macAddress = macAddress;
    }
    
    public String getAssetTag()
    {
        return assetTag;
    }
    
    public void setAssetTag(String assetTag)
    {
        this.assetTag = assetTag;
    }
}
