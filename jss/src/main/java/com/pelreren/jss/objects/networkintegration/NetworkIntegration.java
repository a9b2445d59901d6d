package com.pelreren.jss.objects.networkintegration;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.PasswordService;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A defined network integration policy object.
 */
public class NetworkIntegration extends CRUDObject
{

    private static final Logger jamfLog = Logger.getLogger(NetworkIntegration.class);
    public static final int MAX_QUERY_SIZE = 2000;
    private static final String API_BASE_PATH = "networkIntegrationEndpoint";

    private int id = 0;
    private String name = "";
    private NetworkIntegrationType networkIntegrationType = NetworkIntegrationType.CiscoISE;
    private NetworkIntegrationCompliance computerCompliance = null;
    private NetworkIntegrationCompliance mobileDeviceCompliance = null;
    private ComputerPasscodeType computerPasscodeType = ComputerPasscodeType.RANDOM;
    private String computerPasscode = "";

    /**
     * Creates a default instance of {@link NetworkIntegration}.
     */
    public NetworkIntegration()
    {
        super();
        // init() sets privileges, names and site awareness, and replaces both compliance settings
        // with fresh defaults.
        init();
    }

    /**
     * Instantiates a Network Integration object that matches the result set.
     *
     * @param rs a result set.
     * @throws SQLException an exception in SQL.
     */
    public NetworkIntegration(ResultSet rs) throws SQLException
    {
        // this() runs init() first, so compliance settings are always non-null defaults here; the
        // row only fills id, name, type and passcode fields.
        this();
        id = rs.getInt("network_integration_settings_id");
        name = rs.getString("name");
        networkIntegrationType = NetworkIntegrationType.getByTypeId(rs.getInt("network_integration_type"));
        // The passcode is stored encrypted in the row and held decrypted in memory.
        computerPasscode = PasswordService.decrypt(rs.getString("computer_passcode_encrypted"));
        // Any stored type other than DEFINED's value falls back to RANDOM.
        computerPasscodeType = ComputerPasscodeType.getByValue(rs.getInt("computer_passcode_type"));

    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Network Integration";
        privilegeRead = "Read Network Integration";
        privilegeUpdate = "Update Network Integration";
        privilegeDelete = "Delete Network Integration";

        humanReadableName = "Network Integration";
        humanReadableNamePlural = "Network Integration";

        siteAware = true;

        computerCompliance = new NetworkIntegrationCompliance();
        mobileDeviceCompliance = new NetworkIntegrationCompliance();
    }

    /**
     * Produces the {@link NetworkIntegration}'s unique identifier.
     *
     * @return the {@link NetworkIntegration}'s unique identifier.
     */
    public int getID()
    {
        return id;
    }

    /**
     * Produces the {@link NetworkIntegration}'s name.
     *
     * @return the {@link NetworkIntegration}'s name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets a {@link NetworkIntegration}'s ID.
     *
     * @param id the {@link NetworkIntegration}'s ID.
     */
    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Sets a {@link NetworkIntegration}'s name.
     *
     * @param name the {@link NetworkIntegration}'s name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Stores the {@link NetworkIntegration} to the database.
     *
     * @param user The user doing the creation.
     * @return {@code boolean} for true/false
     */
    public boolean create(Account user)
    {
        return new NetworkIntegrationHelper().create(this, user);
    }

    /**
     * Retrieves a {@link NetworkIntegration} from the database. Must have the ID set.
     *
     * @param user The {@link Account#getUsername()} doing the viewing.
     * @return the {@link NetworkIntegration} read from the database.
     */
    public CRUDObject read(Account user)
    {
        return new NetworkIntegrationHelper().read(getID(), user);
    }

    /**
     * Updates a {@link NetworkIntegration} in the database. Must have the ID set.
     *
     * @param user The user doing the update.
     * @return {@code boolean} for true/false
     */
    public boolean update(Account user)
    {
        return new NetworkIntegrationHelper().update(this, user);
    }

    /**
     * Deletes a {@link NetworkIntegration} in the database. Must have the ID set.
     *
     * @param user The {@link Account#getUsername()} doing the deletion
     * @return {@code boolean} for true/false
     */
    public boolean delete(Account user)
    {
        return new NetworkIntegrationHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Fixed object type number for this class.
        return ObjectConstants.TYPE_NETWORK_INTEGRATION;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        return null;
    }

    /**
     * Obtains the Network Integration service URL that devices should use to authenticate.
     *
     * @return the Network Integration service URL, never {@code null}.
     */
    public String getServiceUrl()
    {
        String url = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        url = appendToUrl(url, API_BASE_PATH);
        url = appendToUrl(url, "" + NetworkIntegrationType.CiscoISE.getTypeId());
        // The subpath comes from the cached mapping; if this id has no mapping, the segment is the
        // text "null".
        url = appendToUrl(url, NetworkIntegrationApiMappingHelper.getSubPathForNetworkIntegrationId(id));
        return url;
    }

    private static String appendToUrl(String base, String path)
    {
        StringBuilder result = new StringBuilder(base);
        if (!base.endsWith("/"))
        {
            result.append("/");
        }
        result.append(path);
        return result.toString();
    }

    /**
     * Determines the type of Network Integration this object represents.
     *
     * @return the type of this Network Integration object.
     */
    public NetworkIntegrationType getNetworkIntegrationType()
    {
        return networkIntegrationType;
    }

    /**
     * Sets the type of this Network Integration object, must be one of the defined values.
     *
     * @param networkIntegrationType the type of this Network Integration object, must be one of the defined values.
     */
    public void setNetworkIntegrationType(NetworkIntegrationType networkIntegrationType)
    {
        this.networkIntegrationType = networkIntegrationType;
    }

    public NetworkIntegrationCompliance getComputerCompliance()
    {
        return computerCompliance;
    }

    public void setComputerCompliance(NetworkIntegrationCompliance computerCompliance)
    {
        this.computerCompliance = computerCompliance;
    }

    public NetworkIntegrationCompliance getMobileDeviceCompliance()
    {
        return mobileDeviceCompliance;
    }

    public void setMobileDeviceCompliance(NetworkIntegrationCompliance mobileDeviceCompliance)
    {
        this.mobileDeviceCompliance = mobileDeviceCompliance;
    }

    /**
     * Class models the settings for compliance checking with iOS and mac clients.
     */
    public static class NetworkIntegrationCompliance
    {
        private int savedSearchId = -1;
        private String failureReason = "";
        private String remediation = "";

        public int getSavedSearchId()
        {
            return savedSearchId;
        }

        public void setSavedSearchId(int savedSearchId)
        {
            this.savedSearchId = savedSearchId;
        }

        public String getFailureReason()
        {
            return failureReason;
        }

        public void setFailureReason(String failureReason)
        {
            this.failureReason = failureReason;
        }

        public String getRemediation()
        {
            return remediation;
        }

        public void setRemediation(String remediation)
        {
            this.remediation = remediation;
        }
    }

    /**
     * Gets the configured computer passcode.
     *
     * @return The configured computer passcode.
     */
    public String getComputerPasscode()
    {
        return computerPasscode;
    }

    /**
     * Sets a new computer passcode.
     *
     * @param computerPasscode The new computer passcode.
     */
    public void setComputerPasscode(String computerPasscode)
    {
        this.computerPasscode = computerPasscode;
    }

    /**
     * The type of passcode for computers.
     */
    public enum ComputerPasscodeType
    {
        RANDOM(0, "Create Random Passcode"), DEFINED(1, "Enter Passcode");

        private int value;
        private String displayValue;

        ComputerPasscodeType(int value, String displayValue)
        {
            this.value = value;
            this.displayValue = displayValue;
        }

        public int getValue()
        {
            return value;
        }

        public static ComputerPasscodeType getByValue(int value)
        {
            if (DEFINED.getValue() == value)
            {
                return DEFINED;
            }
            return RANDOM;
        }

        public String getDisplayValue()
        {
            return displayValue;
        }

    }

    /**
     * Gets the configured computer passcode type.
     *
     * @return the configured computer passcode type.
     */
    public ComputerPasscodeType getComputerPasscodeType()
    {
        return computerPasscodeType;
    }

    /**
     * Sets a new computer passcode type.
     *
     * @param computerPasscodeType the new computer passcode type.
     */
    public void setComputerPasscodeType(ComputerPasscodeType computerPasscodeType)
    {
        this.computerPasscodeType = computerPasscodeType;
    }

    /**
     * Returns the path portion of the Network Integration service URL.
     *
     * @return the Network Integration service URL path portion.
     */
    public String getApiPath()
    {
        String url = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        try
        {
            URL urlObj = new URL(url);
            url = urlObj.getPath();
        } catch (Exception e)
        {
            // no op
        }
        url = appendToUrl(url, API_BASE_PATH);
        url = appendToUrl(url, "" + NetworkIntegrationType.CiscoISE.getTypeId());
        url = appendToUrl(url, NetworkIntegrationApiMappingHelper.getSubPathForNetworkIntegrationId(id));
        // Unlike getServiceUrl, this path ends with a fixed "ciscoise" segment.
        url = appendToUrl(url, "ciscoise");

        return url;
    }
}
