/*
 * Maps one row of jsams: a registered server's name, host, UUID, identity certificate bytes and
 * operating system details, how often it is expected to check in, and what it last reported. The
 * constructor fills the registration fields, and the last reported address and check-in time stay
 * null until their setters record them. Text values go through checkStringForUnicodeCompliance;
 * the numbers and the certificate bytes are stored as given.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A registered server running the JSS infrastructure manager, row of the table jsams.
 */
@Entity
@Table(name = "jsams")
public class JsamEntity extends AbstractEntity
{
    private static final long serialVersionUID = 5081740337542094402L;

    /**
     * Assigned by the database's identity column; the column is named plain id rather than after
     * the table.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "hostname")
    private String hostname;

    @Column(name = "uuid")
    private String uuid;

    /**
     * The array reference is kept as passed in and returned as it is, with no copy.
     */
    @Column(name = "encoded_identity_certificate")
    private byte[] encodedIdentityCertificate;

    @Column(name = "operating_system")
    private String operatingSystem;

    @Column(name = "os_version")
    private String osVersion;

    /**
     * Boxed, so it may be null when no interval is known; a value of 0 or below is not rejected
     * here.
     */
    @Column(name = "checkin_interval_seconds")
    private Integer checkinIntervalSeconds;

    @Column(name = "last_reported_ip")
    private String lastReportedIp;

    /**
     * A boxed Long that stays null until a check-in is recorded through setLastCheckinEpoch.
     */
    @Column(name = "last_checkin_epoch")
    private Long lastCheckinEpoch;

    public JsamEntity()
    {
    }

    /**
     * Registers a new server: the id, OS version, last IP and last check-in are not set and stay
     * null, and the string arguments pass through their setters and so through the compliance
     * check.
     */
    public JsamEntity(String name, String hostname, String uuid, byte[] encodedIdentityCertificate, String operatingSystem, Integer checkinIntervalSeconds)
    {
        setName(name);
        setHostname(hostname);
        setUuid(uuid);
        this.encodedIdentityCertificate = encodedIdentityCertificate;
        setOperatingSystem(operatingSystem);
        this.checkinIntervalSeconds = checkinIntervalSeconds;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = checkStringForUnicodeCompliance(hostname);
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = checkStringForUnicodeCompliance(uuid);
    }

    public byte[] getEncodedIdentityCertificate()
    {
        return encodedIdentityCertificate;
    }

    public void setEncodedIdentityCertificate(byte[] encodedIdentityCertificate)
    {
        this.encodedIdentityCertificate = encodedIdentityCertificate;
    }

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem)
    {
        this.operatingSystem = checkStringForUnicodeCompliance(operatingSystem);
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = checkStringForUnicodeCompliance(osVersion);
    }

    public Integer getCheckinIntervalSeconds()
    {
        return checkinIntervalSeconds;
    }

    public void setCheckinIntervalSeconds(Integer checkinIntervalSeconds)
    {
        this.checkinIntervalSeconds = checkinIntervalSeconds;
    }

    public String getLastReportedIp()
    {
        return lastReportedIp;
    }

    public void setLastReportedIp(String lastReportedIp)
    {
        this.lastReportedIp = checkStringForUnicodeCompliance(lastReportedIp);
    }

    public Long getLastCheckinEpoch()
    {
        return lastCheckinEpoch;
    }

    public void setLastCheckinEpoch(Long lastCheckinEpoch)
    {
        this.lastCheckinEpoch = lastCheckinEpoch;
    }

    @Override
    public String toString()
    {
        // Leaves out the certificate bytes so the printout stays readable.
        return "JsamEntity[" + "id=" + id + ", " + "name=" + name + ", " + "hostname=" + hostname + ", " + "uuid=" + uuid + ", " + "operatingSystem=" + operatingSystem + ", " + "osVersion=" + osVersion + ", " + "checkinIntervalSeconds=" + checkinIntervalSeconds + ", " + "lastReportedIp=" + lastReportedIp + ", " + "lastCheckinEpoch=" + lastCheckinEpoch + "]";
    }
}
