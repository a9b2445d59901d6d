/*
 * Models an infrastructure manager as a management object with a host name, OS details, last
 * reported IP, last check-in time and a check-in interval. Create, read and update are delegated
 * to JsamHelper, which is looked up from Spring on first use and then kept in the object. The name
 * shown in lists falls back from the name to the host name to a fixed marker. Range checks on the
 * interval are left to JsamHTMLResponse; this class only refuses null.
 */
package com.pelreren.jss.objects.jsam;

import com.google.common.base.Preconditions;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

public class Jsam extends ManagementShell {
    /**
     * Interval bounds in seconds; JsamHTMLResponse builds its inclusive valid range from the
     * minimum and maximum and falls back to the default on bad input.
     */
    public static final Integer DEFAULT_CHECKIN_INTERVAL_SECONDS = 30;
    public static final Integer MINIMUM_CHECKIN_INTERVAL_SECONDS = 1;
    public static final Integer MAXIMUM_CHECKIN_INTERVAL_SECONDS = 900;

    private JsamHelper jsamHelper;
    private String hostname;
    /**
     * String fields start empty and the check-in time starts at 0 rather than null, so a new
     * object read before being set yields these values.
     */
    private String operatingSystem = "";
    private String osVersion = "";
    private String lastReportedIp = "";
    private Long lastCheckinEpoch = 0L;
    public static final String NO_HOSTNAME = "NO_HOSTNAME";
    private Integer checkinIntervalSeconds = DEFAULT_CHECKIN_INTERVAL_SECONDS;

    public Jsam () {
        init();
    }

    @Override
    public String getReportedIpAddress() {
        return null;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    protected void init() {
        privilegeCreate            = "Create Infrastructure Managers";
        privilegeRead              = "Read Infrastructure Managers";
        privilegeUpdate            = "Update Infrastructure Managers";
        // The delete privilege is left empty, and delete below returns false without calling the
        // helper.
        privilegeDelete            = "";
        humanReadableName          = "Infrastructure Manager";
        humanReadableNamePlural    = "Infrastructure Managers";
    }

    @Override
    public boolean create(Account user) {
        return getJsamHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Returns the helper's fresh copy looked up by this object's ID; this instance is not
        // refreshed.
        return getJsamHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return getJsamHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_JSAM;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    @Override
    public String getNameForList() {
        // Example: a blank name with host srv1 lists as srv1, and a blank name and host list as
        // NO_HOSTNAME.
        if (StringUtils.isNotBlank(getName())) {
            return getName();
        }
        if (StringUtils.isNotBlank(getHostname())) {
            return getHostname();
        }
        return NO_HOSTNAME;
    }

    public void setHostname (String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Lazy lookup: the Spring bean is fetched on first use, so objects built with new still reach
     * the helper without injection.
     */
    private JsamHelper getJsamHelper() {
        if (jsamHelper == null) {
            jsamHelper = SpringBridge.beans().getJsamHelper();
        }
        return jsamHelper;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String os) {
        this.operatingSystem = os;
    }

    public Integer getCheckinIntervalSeconds() {
        return checkinIntervalSeconds;
    }

    public void setCheckinIntervalSeconds(Integer checkinIntervalSeconds) {
        // Null throws NullPointerException from Guava's checkNotNull; any other value, even one
        // outside 1 to 900, is stored as given.
        this.checkinIntervalSeconds = Preconditions.checkNotNull(checkinIntervalSeconds, "checkinIntervalSeconds should not be null");
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getLastReportedIp() {
        return lastReportedIp;
    }

    public void setLastReportedIp(String lastReportedIp) {
        this.lastReportedIp = lastReportedIp;
    }

    public Long getLastCheckinEpoch() {
        return lastCheckinEpoch;
    }

    public void setLastCheckinEpoch(Long lastCheckinEpoch) {
        this.lastCheckinEpoch = lastCheckinEpoch;
    }
}
