/*
 * Server summary report: host, runtime and database details, counts of managed and unmanaged
 * devices, and nested summary objects for security settings, users, groups, enrollments and more.
 * Callers fill it through setters, and JAXB marshals the fields directly in propOrder sequence. A
 * new field must therefore also be named in propOrder, or JAXB rejects the class. Only the first
 * ten properties in propOrder have getters, so only those can be read back from a built instance.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The summary of a server's settings, environment and object counts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jssSummaryRequest", propOrder = {
    "operatingSystem", "tomcatVersion", "javaVersion", "javaVendor", "javaHome", "databaseType",
    "databaseDriver", "managedComputerCount", "managedMobileDeviceCount", "clientSecuritySettings",
    "webappInstallationPath", "users", "userGroups", "vppAdminAccounts", "vppInvitations",
    "javaArchitecture", "javaTempDirectory", "jssURIHTTP", "jssURIHTTPS", "managedPersonalCount",
    "unmanagedComputerCount", "jssVersion", "databaseSize", "tomcatSettings", "mysqlDetails",
    "activationCode", "mobileDeviceEnrollmentCounts", "computerEnrollmentCounts", "databaseName",
    "databasePort", "databaseServer", "jdbcParameters", "maximumIdleTime", "maximumConnectionAge",
    "maximumPoolSize", "minimumPoolSize"
})
public class JSSSummaryRequest {

    protected String operatingSystem;

    protected String tomcatVersion;

    protected String javaVersion;

    protected String javaVendor;

    protected String javaHome;

    protected String databaseType;

    protected String databaseDriver;

    // Primitive counts default to 0, so an unset count is reported as zero. The boxed databaseSize
    // below is the only numeric field that can be left out of the XML.
    protected int managedComputerCount;

    protected int managedMobileDeviceCount;

    // An unset nested summary object stays null and is not written. A set one is marshalled as a
    // child element in its propOrder place.
    protected SummaryClientSecuritySettings clientSecuritySettings;

    protected String webappInstallationPath;

    protected SummaryUsers users;

    protected SummaryUserGroups userGroups;

    protected SummaryVppAdminAccounts vppAdminAccounts;

    protected SummaryVppInvitations vppInvitations;

    protected String javaArchitecture;

    protected String javaTempDirectory;

    // jssURIHTTP and jssURIHTTPS are independent strings. Setting one leaves the other unchanged,
    // and either may stay null and be omitted.
    protected String jssURIHTTP;

    protected String jssURIHTTPS;

    // Like the counts above, managedPersonalCount and unmanagedComputerCount are ints, so they are
    // sent as 0 when never set.
    protected int managedPersonalCount;

    protected int unmanagedComputerCount;

    protected String jssVersion;

    // Long rather than long, so a null size is left out of the XML instead of being sent as 0.
    protected Long databaseSize;

    protected SummaryTomcatSettings tomcatSettings;

    protected SummaryMysqlDetails mysqlDetails;

    protected SummaryActivationCode activationCode;

    // The same SummaryEnrollmentCounts type serves both mobile-device and computer enrollment
    // counts, so the two are told apart only by their element names.
    protected SummaryEnrollmentCounts mobileDeviceEnrollmentCounts;

    protected SummaryEnrollmentCounts computerEnrollmentCounts;

    protected String databaseName;

    // The port is held as a String, not a number, so whatever text the caller sets is written
    // unchanged.
    protected String databasePort;

    protected String databaseServer;

    protected String jdbcParameters;

    // Each of the four connection-pool figures is stored exactly as set. There are no range checks
    // and no cross-check between the minimum and maximum.
    protected int maximumIdleTime;

    protected int maximumConnectionAge;

    protected int maximumPoolSize;

    protected int minimumPoolSize;

    // Read access exists only for this property and the nine after it, down to
    // clientSecuritySettings. All later properties can be set but not read back through this
    // class.
    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String value) {
        this.operatingSystem = value;
    }

    public String getTomcatVersion() {
        return tomcatVersion;
    }

    public void setTomcatVersion(String value) {
        this.tomcatVersion = value;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String value) {
        this.javaVersion = value;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public void setJavaVendor(String value) {
        this.javaVendor = value;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String value) {
        this.javaHome = value;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String value) {
        this.databaseType = value;
    }

    public String getDatabaseDriver() {
        return databaseDriver;
    }

    public void setDatabaseDriver(String value) {
        this.databaseDriver = value;
    }

    public int getManagedComputerCount() {
        return managedComputerCount;
    }

    public void setManagedComputerCount(int value) {
        this.managedComputerCount = value;
    }

    public int getManagedMobileDeviceCount() {
        return managedMobileDeviceCount;
    }

    public void setManagedMobileDeviceCount(int value) {
        this.managedMobileDeviceCount = value;
    }

    public SummaryClientSecuritySettings getClientSecuritySettings() {
        return clientSecuritySettings;
    }

    public void setClientSecuritySettings(SummaryClientSecuritySettings value) {
        this.clientSecuritySettings = value;
    }

    // This setter and those after it store the argument as given, with no trimming, parsing or
    // null check.
    public void setWebappInstallationPath(String value) {
        this.webappInstallationPath = value;
    }

    public void setUsers(SummaryUsers value) {
        this.users = value;
    }

    public void setUserGroups(SummaryUserGroups value) {
        this.userGroups = value;
    }

    public void setVppAdminAccounts(SummaryVppAdminAccounts value) {
        this.vppAdminAccounts = value;
    }

    public void setVppInvitations(SummaryVppInvitations value) {
        this.vppInvitations = value;
    }

    public void setJavaArchitecture(String value) {
        this.javaArchitecture = value;
    }

    public void setJavaTempDirectory(String value) {
        this.javaTempDirectory = value;
    }

    public void setJssURIHTTP(String value) {
        this.jssURIHTTP = value;
    }

    public void setJssURIHTTPS(String value) {
        this.jssURIHTTPS = value;
    }

    public void setManagedPersonalCount(int value) {
        this.managedPersonalCount = value;
    }

    public void setUnmanagedComputerCount(int value) {
        this.unmanagedComputerCount = value;
    }

    public void setJssVersion(String value) {
        this.jssVersion = value;
    }

    // Accepts null, which clears the size so the element is left out of the output.
    public void setDatabaseSize(Long value) {
        this.databaseSize = value;
    }

    public void setTomcatSettings(SummaryTomcatSettings value) {
        this.tomcatSettings = value;
    }

    public void setMysqlDetails(SummaryMysqlDetails value) {
        this.mysqlDetails = value;
    }

    public void setActivationCode(SummaryActivationCode value) {
        this.activationCode = value;
    }

    public void setMobileDeviceEnrollmentCounts(SummaryEnrollmentCounts value) {
        this.mobileDeviceEnrollmentCounts = value;
    }

    public void setComputerEnrollmentCounts(SummaryEnrollmentCounts value) {
        this.computerEnrollmentCounts = value;
    }

    public void setDatabaseName(String value) {
        this.databaseName = value;
    }

    public void setDatabasePort(String value) {
        this.databasePort = value;
    }

    public void setDatabaseServer(String value) {
        this.databaseServer = value;
    }

    public void setJdbcParameters(String value) {
        this.jdbcParameters = value;
    }

    public void setMaximumIdleTime(int value) {
        this.maximumIdleTime = value;
    }

    public void setMaximumConnectionAge(int value) {
        this.maximumConnectionAge = value;
    }

    public void setMaximumPoolSize(int value) {
        this.maximumPoolSize = value;
    }

    public void setMinimumPoolSize(int value) {
        this.minimumPoolSize = value;
    }
}
