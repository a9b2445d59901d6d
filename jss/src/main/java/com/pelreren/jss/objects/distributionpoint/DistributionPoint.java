/*
 * Holds the settings of a file share distribution point: its server, AFP or SMB share and
 * credentials, an optional HTTP(S) download endpoint with its authentication mode, and a failover
 * point. Objects are filled from a database row (decrypting stored passwords), from API field
 * pairs through set_distribution_point, or partly by a certificate upload. Create, read, update
 * and delete each go to a new DistributionPointHelper. When a package or script is deployed,
 * getFileSource chooses HTTP or the file share, builds matching connection settings with
 * credentials, and returns either a full URL or a share-relative path. getHTTPURL,
 * getFileSharingURL and getServerSettings all derive addresses from the same server, port, share
 * and context fields.
 */
package com.pelreren.jss.objects.distributionpoint;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.ServerSettings;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Represents a file share distribution point, optionally serving its files over HTTP(S).
 */
public class DistributionPoint extends CRUDObject implements Cloneable
        , FileDistributionSource
{

    /**
     * Shared by all instances; records upload details, clone failures and parse errors.
     */
    private static Logger jamfLog = Logger.getLogger(DistributionPoint.class);

    /**
     * Connection type names; every test against them here is case-insensitive, so the lowercase
     * default "afp" still counts as AFP.
     */
    public static final String FILE_SHARING_CONNECTION_TYPE_AFP = "AFP";
    public static final String FILE_SHARING_CONNECTION_TYPE_SMB = "SMB";

    /**
     * Values stored in httpSecurityType; getServerSettings compares them with case-sensitive
     * equals.
     */
    public static final String HTTP_SECURITY_TYPE_NONE = "none";
    public static final String HTTP_SECURITY_TYPE_USERNAME = "username";
    public static final String HTTP_SECURITY_TYPE_CERTIFICATE = "certificate";

    /**
     * -1 until an ID is assigned; set_failover_point compares it with the found point's ID to
     * reject self-reference.
     */
    private int id = -1;
    private String name = "";
    private String serverName = "";
    private boolean master = false;
    /**
     * -1 means no failover point, which also makes isEnableLoadBalancing report false.
     */
    private int backupDistributionPointID = -1;
    private boolean enableLoadBalancing = false;
    private String sshUsername = "";
    private String sshPassword = "";
    private String localPathToShare = "";
    /**
     * The ResultSet constructor stores the column uppercased and the API path stores "AFP" or
     * "SMB", so only a new object keeps this lowercase default.
     */
    private String fileSharingConnectionType = "afp";
    private String share = "";
    private String workgroup = "";
    private String fileSharingReadWriteUsername = "";
    private String fileSharingReadWritePassword = "";
    private String fileSharingReadOnlyUsername = "";
    private String fileSharingReadOnlyPassword = "";
    /**
     * Share port, used only in the AFP connection URL; the SMB URL built in getServerSettings
     * carries no port.
     */
    private int port = 548;
    private boolean httpEnabled = false;
    private String httpContext = "";
    /**
     * getHTTPURL omits this port when it is 80 over HTTP or 443 over HTTPS.
     */
    private int httpPort = 80;
    private boolean sslEnabledForHTTP = false;
    private String httpSecurityType = HTTP_SECURITY_TYPE_NONE;
    private String httpUsername = "";
    private String httpPassword = "";
    /**
     * Raw bytes of an uploaded .cer, .der or .pem file, or of the stored blob; null until either
     * is set.
     */
    private byte[] certificate = null;
    private String certificateFileName = "";

    @Override
    protected void init()
    {
        privilegeCreate = "Create Distribution Points";
        privilegeRead = "Read Distribution Points";
        privilegeUpdate = "Update Distribution Points";
        privilegeDelete = "Delete Distribution Points";

        humanReadableName = "File Share Distribution Point";
        humanReadableNamePlural = "File Share Distribution Points";
        apiResourceName = "Distribution Point";
    }

    public DistributionPoint()
    {
        init();
    }

    /**
     * Loads one row: integer flags mean true only when equal to 1, the share port is read as text
     * and parsed (a non-numeric value throws NumberFormatException), and each encrypted password
     * is decrypted with a null result stored as an empty string.
     */
    public DistributionPoint(ResultSet resultSet) throws SQLException
    {
        init();

        String password;

        setID(resultSet.getInt("distribution_point_id"));
        setName(resultSet.getString("display_name"));
        setServerName(resultSet.getString("server_address"));
        setShare(resultSet.getString("share_name"));
        setPort(Integer.parseInt(resultSet.getString("file_sharing_port")));
        // Uppercasing here makes the stored value match the AFP and SMB constants exactly.
        setFileSharingConnectionType(resultSet.getString("file_sharing_connection_type").toUpperCase());
        setFileSharingReadOnlyUsername(resultSet.getString("file_sharing_read_only_username"));
        setFileSharingReadWriteUsername(resultSet.getString("file_sharing_read_write_username"));
        password = PasswordService.decrypt(resultSet.getString("file_sharing_read_only_password_encrypted"));
        setFileSharingReadOnlyPassword(password == null ? "" : password);
        password = PasswordService.decrypt(resultSet.getString("file_sharing_read_write_password_encrypted"));
        setFileSharingReadWritePassword(password == null ? "" : password);
        setWorkgroup(resultSet.getString("workgroup"));
        setMaster(resultSet.getInt("master") == 1);
        setBackupDistributionPointID(resultSet.getInt("backup_distribution_point_id"));
        setEnableLoadBalancing(resultSet.getInt("enable_load_balancing") == 1);
        setSSHUsername(resultSet.getString("ssh_username"));
        password = PasswordService.decrypt(resultSet.getString("ssh_password_encrypted"));
        setSSHPassword(password == null ? "" : password);
        setHTTPEnabled(resultSet.getInt("http_enabled") == 1);
        setSSLEnabledForHTTP(resultSet.getInt("http_ssl") == 1);
        setHttpPort(resultSet.getInt("http_port"));
        setHttpContext(resultSet.getString("http_context"));
        setHTTPSecurityType(resultSet.getString("http_authentication_type"));
        setHttpUsername(resultSet.getString("http_username"));
        password = PasswordService.decrypt(resultSet.getString("http_password_encrypted"));
        setHttpPassword(password == null ? "" : password);
        // The setter adds a trailing slash, so a stored "/srv/share" is held as "/srv/share/".
        setLocalPathToShare(resultSet.getString("local_path_to_share"));
        setCertificate(resultSet.getBytes("certificate_blob"));
        setCertificateFileName(resultSet.getString("certificate_name"));
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_DISTRIBUTION_POINT;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean create(Account user)
    {
        // Each CRUD call builds a new helper, so no helper state carries from one call to the
        // next.
        return new DistributionPointHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new DistributionPointHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new DistributionPointHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new DistributionPointHelper().delete(this, user);
    }

    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {

        // Only the "Certificate" identifier is handled; any other reports an error through the
        // upload stats and leaves this object unchanged.
        if (fileIdentifier.equals("Certificate"))
        {
            jamfLog.debug("Received upload for " + fileIdentifier + ":" + fileItem.getName());

            // The extension test is case-sensitive and checks only the name's ending, so
            // "root.pem" is accepted and "root.PEM" is rejected; the contents are not inspected.
            if (!fileItem.getName().endsWith(".cer") &&
                    !fileItem.getName().endsWith(".der") &&
                    !fileItem.getName().endsWith(".pem"))
            {
                fileUploadInformation.setErrorMessage("The file received was not valid");
            }
            else
            {
                // Name and bytes are set only on this object; they reach storage through a later
                // create or update.
                certificateFileName = fileItem.getName();
                certificate = fileItem.get();
            }
        }
        else
        {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }

    public void setServerName(String address)
    {
        serverName = address;
    }

    /**
     * Sets the local path to the share, appending a trailing slash to non-empty paths.
     */
    public void setLocalPathToShare(String path)
    {
        localPathToShare = path;

        // Example: "/srv/share" becomes "/srv/share/", "/srv/share/" is left as is, and an empty
        // or all-space path stays unchanged.
        if (!localPathToShare.trim().equals("") && !localPathToShare.substring(localPathToShare.length() - 1, localPathToShare.length()).equals("/"))
        {
            localPathToShare += "/";
        }
    }

    public void setShare(String shareName)
    {
        share = shareName;
    }

    public void setPort(int portNumber)
    {
        port = portNumber;
    }

    public void setFileSharingConnectionType(String connectionType)
    {
        fileSharingConnectionType = connectionType;
    }

    public void setWorkgroup(String group)
    {
        workgroup = group;
    }

    public void setFileSharingReadWriteUsername(String username)
    {
        fileSharingReadWriteUsername = username;
    }

    /**
     * @return the fileSharingReadWritePassword
     */
    public String getFileSharingReadWritePassword()
    {
        return fileSharingReadWritePassword;
    }

    /**
     * @param fileSharingReadWritePassword the fileSharingReadWritePassword to set
     */
    public void setFileSharingReadWritePassword(String fileSharingReadWritePassword)
    {
        this.fileSharingReadWritePassword = fileSharingReadWritePassword;
    }

    /**
     * @return the fileSharingReadOnlyUsername
     */
    public String getFileSharingReadOnlyUsername()
    {
        return fileSharingReadOnlyUsername;
    }

    /**
     * @param fileSharingReadOnlyUsername the fileSharingReadOnlyUsername to set
     */
    public void setFileSharingReadOnlyUsername(String fileSharingReadOnlyUsername)
    {
        this.fileSharingReadOnlyUsername = fileSharingReadOnlyUsername;
    }

    /**
     * @return the fileSharingReadOnlyPassword
     */
    public String getFileSharingReadOnlyPassword()
    {
        return fileSharingReadOnlyPassword;
    }

    /**
     * @param fileSharingReadOnlyPassword the fileSharingReadOnlyPassword to set
     */
    public void setFileSharingReadOnlyPassword(String fileSharingReadOnlyPassword)
    {
        this.fileSharingReadOnlyPassword = fileSharingReadOnlyPassword;
    }

    /**
     * Returns the username afforded read/write privileges for this distribution point.
     */
    public String getFileSharingReadWriteUsername()
    {
        return fileSharingReadWriteUsername;
    }

    public void setMaster(boolean master)
    {
        this.master = master;
    }

    public void setBackupDistributionPointID(int pointId)
    {
        backupDistributionPointID = pointId;
    }

    public void setEnableLoadBalancing(boolean enabled)
    {
        enableLoadBalancing = enabled;
    }

    public String getLocalPathToShare()
    {
        return localPathToShare;
    }

    public String getServerName()
    {
        return serverName;
    }

    public String getShare()
    {
        return share;
    }

    public int getPort()
    {
        return port;
    }

    public String getFileSharingConnectionType()
    {
        return fileSharingConnectionType;
    }

    public String getWorkgroup()
    {
        return workgroup;
    }

    public boolean isMaster()
    {
        return master;
    }

    public int getBackupDistributionPointID()
    {
        return backupDistributionPointID;
    }

    /**
     * @return the enableLoadBalancing, always false when no backup distribution point is set
     */
    public boolean isEnableLoadBalancing()
    {
        // Load balancing counts only when a backup point is set: with ID -1 this returns false
        // even if the flag is true.
        return (backupDistributionPointID == -1) ? false : enableLoadBalancing;
    }

    public boolean isLoadBalancingForAPI()
    {
        // Returns the stored flag regardless of the backup point, unlike isEnableLoadBalancing.
        return enableLoadBalancing;
    }

    public String getFileSharingURL()
    {
        if (fileSharingConnectionType.equalsIgnoreCase(FILE_SHARING_CONNECTION_TYPE_AFP))
        {
            return "afp://" + serverName + "/" + share;
        }
        else if (fileSharingConnectionType.equalsIgnoreCase(FILE_SHARING_CONNECTION_TYPE_SMB))
        {
            if (workgroup.equals(""))
            {
                return "smb://" + serverName + "/" + share;
            }
            else
            {
                return "smb://" + workgroup + ";" + serverName + "/" + share;
            }
        }
        else
        {
            return "";
        }
    }

    /**
     * @return the certificate
     */
    public byte[] getCertificate()
    {
        return certificate;
    }

    /**
     * @param certificate the certificate to set
     */
    public void setCertificate(byte[] certificate)
    {
        this.certificate = certificate;
    }

    /**
     * @return the certificateFileName
     */
    public String getCertificateFileName()
    {
        return certificateFileName;
    }

    /**
     * @param certificateFileName the certificateFileName to set
     */
    public void setCertificateFileName(String certificateFileName)
    {
        this.certificateFileName = certificateFileName;
    }

    /**
     * @return the httpPort
     */
    public int getHttpPort()
    {
        return httpPort;
    }

    /**
     * @param httpPort the httpPort to set
     */
    public void setHttpPort(int httpPort)
    {
        this.httpPort = httpPort;
    }

    public void setHTTPSecurityType(String securityType)
    {
        httpSecurityType = securityType;
    }

    public void setSSLEnabledForHTTP(boolean enabled)
    {
        sslEnabledForHTTP = enabled;
    }

    public void setHTTPEnabled(boolean enabled)
    {
        httpEnabled = enabled;
    }

    /**
     * @return the httpContext
     */
    public String getHttpContext()
    {
        return httpContext;
    }

    /**
     * @param httpContext the httpContext to set
     */
    public void setHttpContext(String httpContext)
    {
        this.httpContext = httpContext;
    }

    /**
     * @return the httpUsername
     */
    public String getHttpUsername()
    {
        return httpUsername;
    }

    /**
     * @param httpUsername the httpUsername to set
     */
    public void setHttpUsername(String httpUsername)
    {
        this.httpUsername = httpUsername;
    }

    /**
     * @return the httpPassword
     */
    public String getHttpPassword()
    {
        return httpPassword;
    }

    /**
     * @param httpPassword the httpPassword to set
     */
    public void setHttpPassword(String httpPassword)
    {
        this.httpPassword = httpPassword;
    }

    /**
     * @return the sshUsername
     */
    public String getSSHUsername()
    {
        return sshUsername;
    }

    /**
     * @param sshUsername the sshUsername to set
     */
    public void setSSHUsername(String sshUsername)
    {
        this.sshUsername = sshUsername;
    }

    /**
     * @return the sshPassword
     */
    public String getSSHPassword()
    {
        return sshPassword;
    }

    /**
     * @param sshPassword the sshPassword to set
     */
    public void setSSHPassword(String sshPassword)
    {
        this.sshPassword = sshPassword;
    }

    public boolean isHTTPS()
    {
        return sslEnabledForHTTP;
    }

    public boolean isHTTPEnabled()
    {
        return httpEnabled;
    }

    /**
     * @return the httpSecurityType
     */
    public String getHTTPSecurityType()
    {
        return httpSecurityType;
    }

    /**
     * @return the HTTP(S) URL (scheme://server[:port]/context/), the port only when not the default
     */
    public String getHTTPURL()
    {
        String temp;

        if (sslEnabledForHTTP)
        {
            temp = "https://";
        }
        else
        {
            temp = "http://";
        }

        temp += serverName;

        if ((sslEnabledForHTTP && httpPort != 443) || (!sslEnabledForHTTP && httpPort != 80))
        {
            temp += ":" + httpPort;
        }

        // The result always ends in a slash, e.g. context "pkgs" gives ".../pkgs/", so
        // getFileSource can append the subfolder directly.
        if (httpContext.equals(""))
        {
            temp += "/";
        }
        else
        {
            temp += "/" + httpContext + "/";
        }

        return temp;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("DNS Name/IP", serverName, false);
        description.addAttribute("Master", master);
        // Shows the stored flag, not the value masked by isEnableLoadBalancing.
        description.addAttribute("Load Balancing", enableLoadBalancing);

        description.addAttribute("SSH Username", sshUsername, true);
        description.addAttribute("Local Path", localPathToShare, true);

        description.addSectionBreak();

        description.addAttribute("File Sharing Protocol", fileSharingConnectionType, true);
        description.addAttribute("Share Name", share, true);
        description.addAttribute("Workgroup", workgroup, true);
        description.addAttribute("Port", port);
        description.addAttribute("Read/Write Username", fileSharingReadWriteUsername, true);
        description.addAttribute("Read Only Username", fileSharingReadOnlyUsername, true);

        description.addSectionBreak();

        description.addAttribute("HTTP Enabled", httpEnabled);

        if (httpEnabled)
        {
            description.addAttribute("Protocol", sslEnabledForHTTP ? "HTTPS" : "HTTP", true);
            description.addAttribute("HTTP Context", httpContext, true);
            description.addAttribute("HTTP Port", httpPort);
            description.addAttribute("HTTP Security", httpSecurityType, true);
            description.addAttribute("HTTP Username", httpUsername, true);
        }

        return description.toString();
    }

    @Override
    public DistributionPoint getCopy()
    {
        DistributionPoint copy = null;
        try
        {
            copy = (DistributionPoint) clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("DistributionPoint CloneNotSupportedException " + cnse);
        }

        return copy;
    }

    /**
     * Applies API fields to this distribution point.
     *
     * @return an error message, or an empty string on success
     */
    public String set_distribution_point(List<XMLObjectPair> fields)
    {
        String fieldName;
        Object fieldValue;
        String worked = "";
        // Counts how many of the three HTTP authentication flags arrived as "true"; checked after
        // the loop.
        int count = 0;

        for (XMLObjectPair field : fields)
        {
            fieldName = field.getFirst();
            fieldValue = field.getSecond();

            try
            {
                // Nothing to validate
                if ("id".equals(fieldName))
                {
                    // Do nothing
                }
                else if ("name".equals(fieldName))
                {
                    setName((String) fieldValue);
                }
                else if ("ip_address".equals(fieldName))
                {
                    setServerName((String) fieldValue);
                }
                else if ("is_master".equals(fieldName))
                {
                    // Any value other than "true" in any case, including "yes", "1" or null, sets
                    // false.
                    setMaster("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("failover_point".equals(fieldName))
                {
                    // A lookup failure returns a message, which ends the loop at the check below.
                    worked = set_failover_point((String) fieldValue);
                }
                else if ("failover_point_url".equals(fieldName))
                {
                    // Nothing to validate
                }
                else if ("enable_load_balancing".equals(fieldName))
                {
                    setEnableLoadBalancing("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("local_path".equals(fieldName))
                {
                    // Nothing to validate
                }
                else if ("ssh_username".equals(fieldName))
                {
                    // Nothing to validate
                }
                else if ("ssh_password".equals(fieldName))
                {
                    // Nothing to validate
                }
                else if ("connection_type".equals(fieldName))
                {
                    // Accepted in any case but stored uppercase; any other value leaves the type
                    // unchanged and ends the loop.
                    if ("AFP".equalsIgnoreCase((String) fieldValue))
                    {
                        setFileSharingConnectionType("AFP");
                    }
                    else if ("SMB".equalsIgnoreCase((String) fieldValue))
                    {
                        setFileSharingConnectionType("SMB");
                    }
                    else
                    {
                        worked = "Connection type must be SMB or AFP";
                    }
                }
                else if ("share_name".equals(fieldName))
                {
                    setShare((String) fieldValue);
                }
                else if ("workgroup_or_domain".equals(fieldName))
                {
                    setWorkgroup((String) fieldValue);
                }
                else if ("share_port".equals(fieldName))
                {
                    // A non-integer share port returns a message and ends the loop; the previous
                    // port is kept.
                    worked = set_port((String) fieldValue);
                }
                else if ("read_only_username".equals(fieldName))
                {
                    setFileSharingReadOnlyUsername((String) fieldValue);
                }
                else if ("read_only_password".equals(fieldName))
                {
                    setFileSharingReadOnlyPassword((String) fieldValue);
                }
                else if ("read_write_username".equals(fieldName))
                {
                    setFileSharingReadWriteUsername((String) fieldValue);

                }
                else if ("read_write_password".equals(fieldName))
                {
                    setFileSharingReadWritePassword((String) fieldValue);
                }
                else if ("http_downloads_enabled".equals(fieldName))
                {
                    setHTTPEnabled("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("http_url".equals(fieldName))
                {
                    // http_url and context both write the HTTP context, so whichever field comes
                    // later wins.
                    setHttpContext((String) fieldValue);
                }
                else if ("protocol".equals(fieldName))
                {
                    // Only "https", in any case, turns SSL on; every other value, "http" included,
                    // turns it off.
                    setSSLEnabledForHTTP("https".equalsIgnoreCase((String) fieldValue));
                }
                else if ("port".equals(fieldName))
                {
                    // Here "port" means the HTTP port; the share port arrives as share_port.
                    worked = set_http_port((String) fieldValue);
                }
                else if ("context".equals(fieldName))
                {
                    setHttpContext((String) fieldValue);
                }
                else if ("no_authentication_required".equals(fieldName))
                {
                    // A false flag does not clear the security type, so when several flags are
                    // true the last one in the list decides the stored type, and count then
                    // exceeds 1.
                    if ("true".equalsIgnoreCase((String) fieldValue))
                    {
                        setHTTPSecurityType(DistributionPoint.HTTP_SECURITY_TYPE_NONE);
                        count++;
                    }
                }
                else if ("username_password_required".equals(fieldName))
                {
                    if ("true".equalsIgnoreCase((String) fieldValue))
                    {
                        setHTTPSecurityType(DistributionPoint.HTTP_SECURITY_TYPE_USERNAME);
                        count++;
                    }
                }
                else if ("http_username".equals(fieldName))
                {
                    setHttpUsername((String) fieldValue);
                }
                else if ("http_password".equals(fieldName))
                {
                    setHttpPassword((String) fieldValue);
                }
                else if ("certificate_required".equals(fieldName))
                {
                    if ("true".equalsIgnoreCase((String) fieldValue))
                    {
                        setHTTPSecurityType(DistributionPoint.HTTP_SECURITY_TYPE_CERTIFICATE);
                        count++;
                    }
                }
                else if ("certificate".equals(fieldName))
                {
                    // Do nothing
                }

                // Stops at the first handler that leaves an error; later fields are not applied,
                // but fields handled earlier remain set on this object.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // Catches failures such as a value that is not a String failing its cast; the
                // generic message is set and the loop moves on to the next field.
                jamfLog.error(e, e);
                worked = "Problem with distribution_point";
            }
        }

        // isHTTPEnabled reads the object's current state, so a point already HTTP-enabled needs
        // exactly one true flag even when this call omits http_downloads_enabled. Example:
        // no_authentication_required and certificate_required both true gives count 2 and this
        // message.
        if (StringUtils.isBlank(worked) && isHTTPEnabled() && count != 1)
        {
            worked = "HTTP authentication type can be one of no_authentication_required, username_password_required, certificate_required";
        }

        return worked;
    }

    /**
     * Sets the failover distribution point by name; blank, "None" or "No distribution point" clear it.
     *
     * @return an error message, or an empty string on success
     */
    public String set_failover_point(String pointName)
    {
        String worked = "";

        if (StringUtils.isNotBlank(pointName))
        {
            // A match naming this same point is refused and falls to the next branch, which
            // reports an error unless the name is one of the clearing words.
            DistributionPoint found = DistributionPointHelper.getDistributionPointByName(pointName);

            if (found != null && found.getID() != getID())
            {
                setBackupDistributionPointID(found.getID());
            }
            else if (!"None".equalsIgnoreCase(pointName) && !"No distribution point".equalsIgnoreCase(pointName))
            {
                worked = "Problem with failover distribution point";
            }
            else
            {
                setBackupDistributionPointID(-1);
            }
        }
        else
        {
            // A null, empty or whitespace-only name clears the failover point.
            setBackupDistributionPointID(-1);
        }

        return worked;
    }

    /**
     * Returns "" after storing the parsed share port, or a message when parsing throws; "548"
     * stores 548, while "abc" or null leave the port unchanged.
     */
    public String set_port(String portText)
    {
        String worked = "";

        try
        {
            setPort(Integer.parseInt(portText));
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            worked = "Integer share port is required";
        }

        return worked;
    }

    /**
     * Same pattern for the HTTP port; there is no range check, so "0" or "-1" are stored as given.
     */
    public String set_http_port(String portText)
    {
        String worked = "";

        try
        {
            setHttpPort(Integer.parseInt(portText));
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            worked = "Integer http port is required";
        }

        return worked;
    }

    /**
     * Builds the connection settings for HTTP or, when HTTP is disabled or forceFileShare is set, for the file share.
     */
    private ServerSettings getServerSettings(boolean forceFileShare)
    {
        ServerSettings settings = new ServerSettings();

        settings.setId(this.getID());
        settings.setDisplayName(this.getName());
        settings.setType(DistributionTechnologyType.DistributionPoint);

        // HTTP is used only when it is enabled and the caller does not force the file share;
        // getFileSource tests the same condition, so settings and URL stay in step.
        if (this.isHTTPEnabled() == true && forceFileShare == false)
        {
            settings.setConnectionType(ServerSettings.ConnectionType.HTTP);

            if (this.getHTTPSecurityType().equals(HTTP_SECURITY_TYPE_NONE))
            {
                settings.setAuthType(ServerSettings.AuthorizationType.none);
            }
            else if (this.getHTTPSecurityType().equals(HTTP_SECURITY_TYPE_USERNAME))
            {
                // Username mode passes the HTTP credentials; certificate mode passes only the
                // certificate file name.
                settings.setAuthType(ServerSettings.AuthorizationType.UsernamePassword);
                settings.setUsername(getHttpUsername());
                settings.setPassword(getHttpPassword());

            }
            else if (this.getHTTPSecurityType().equals(HTTP_SECURITY_TYPE_CERTIFICATE))
            {
                settings.setAuthType(ServerSettings.AuthorizationType.Certificate);
                settings.setCertificateName(getCertificateFileName());
            }
        }
        else
        {
            // The file share branch uses the read-only account for both AFP and SMB.
            settings.setAuthType(ServerSettings.AuthorizationType.UsernamePassword);

            String encodedPassword = "";

            try
            {
                // URLEncoder form-encodes, turning spaces into "+", so the replace turns them into
                // "%20"; for example "p@ss word" becomes "p%40ss%20word". If encoding throws, the
                // password stays "" in the URL.
                encodedPassword = URLEncoder.encode(getFileSharingReadOnlyPassword(), "UTF-8");
                encodedPassword = encodedPassword.replace("+", "%20");
            }
            catch (Exception e)
            {
                jamfLog.error("Error encoding password - " + e.toString(), e);
                jamfLog.debug("Error encoding password", e);
            }

            if (this.getFileSharingConnectionType().equalsIgnoreCase(DistributionPoint.FILE_SHARING_CONNECTION_TYPE_AFP))
            {
                settings.setConnectionType(ServerSettings.ConnectionType.AFP);
                StringBuilder builder = new StringBuilder();
                builder.append("afp://")
                        .append(this.getFileSharingReadOnlyUsername())
                        .append(":")
                        .append(encodedPassword)
                        .append("@")
                        .append(this.getServerName())
                        .append(":")
                        .append(this.getPort())
                        .append("/")
                        .append(this.getShare());
                settings.setConnectionUrl(builder.toString());
            }
            else if (this.getFileSharingConnectionType().equalsIgnoreCase(DistributionPoint.FILE_SHARING_CONNECTION_TYPE_SMB))
            {
                // The SMB URL has no scheme and no port, and only spaces in the share name are
                // encoded: workgroup "CORP", user "reader", server "fs1", share "Pkg Share" gives
                // "//CORP;reader:pw@fs1/Pkg%20Share".
                settings.setConnectionType(ServerSettings.ConnectionType.SMB);
                StringBuilder builder = new StringBuilder();
                builder.append("//");

                // A null or empty workgroup omits the "workgroup;" prefix.
                if (this.getWorkgroup() != null && this.getWorkgroup().isEmpty() == false)
                {
                    builder.append(this.getWorkgroup()).append(";");
                }

                builder.append(this.getFileSharingReadOnlyUsername())
                        .append(":")
                        .append(encodedPassword)
                        .append("@")
                        .append(this.getServerName())
                        .append("/")
                        .append(this.getShare().replace(" ", "%20"));

                settings.setConnectionUrl(builder.toString());
            }
        }

        return settings;
    }

    @Override
    public FileSource getFileSource(DeployableFile obj)
    {
        // Without forcing, HTTP is preferred whenever it is enabled.
        return getFileSource(obj, false);
    }

    /**
     * @return the source of a package or script, or null for other file types
     */
    public FileSource getFileSource(DeployableFile deployableFile, boolean forceFileShare)
    {

        FileSource source = new FileSource();

        String subFolder;
        // Only packages and scripts map to a subfolder; other types return null before any
        // settings are built.
        if (deployableFile.getDeployableFileType() == DeployableFile.DeployableFileType.Package)
        {
            subFolder = "Packages";
        }
        else if (deployableFile.getDeployableFileType() == DeployableFile.DeployableFileType.Script)
        {
            subFolder = "Scripts";
        }
        else
        {
            return null;
        }

        source.serverSettings = this.getServerSettings(forceFileShare);

        if (this.isHTTPEnabled() && forceFileShare == false)
        {
            source.fullUrl = this.getHTTPURL() + subFolder + "/" + EncodingUtils.urlEncode(deployableFile.getDeployableFileName());
        }
        else
        {
            // The path starts at the share root and is not encoded, e.g. "/Scripts/setup.sh";
            // fullUrl stays unset on this branch.
            source.relativePath = "/" + subFolder + "/" + deployableFile.getDeployableFileName();
        }

        return source;
    }
}
