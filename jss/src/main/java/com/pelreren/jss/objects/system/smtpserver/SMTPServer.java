/*
 * Models the single outgoing-mail server setting: whether it is on, host, port, timeout, sender
 * name and address, optional login, and an encryption mode coded as 0 none, 1 SSL or 2 TLS. A
 * database row fills it through the ResultSet constructor, which decrypts the stored password. The
 * CRUD methods pass the object to a new SMTPServerHelper, which keeps only one row.
 * set_smtp_server applies name/value pairs to the same fields, and getObjectDescription renders
 * them for display; since only one record exists, the ID is fixed at 0 and the name is a constant.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SMTPServer extends CRUDObject implements Cloneable {

    private static Logger jamfLog = Logger.getLogger(SMTPServer.class);
    private static final String UNIVERSAL_SMTP_SERVER_NAME = "SMTP Server";

    public static final String ENCRYPTION_NONE = "None";
    public static final String ENCRYPTION_SSL = "SSL";
    public static final String ENCRYPTION_TLS = "TLS";
    public static final int ENCRYPTION_VALUE_NONE = 0;
    public static final int ENCRYPTION_VALUE_SSL = 1;
    public static final int ENCRYPTION_VALUE_TLS = 2;
    /**
     * Indexed by the ENCRYPTION_VALUE_* codes, so the order None, SSL, TLS must match 0, 1, 2 for
     * getObjectDescription to show the right label.
     */
    public static final String[] ENCRYPTION_OPTIONS = new String[]{ENCRYPTION_NONE, ENCRYPTION_SSL, ENCRYPTION_TLS};

    private boolean enabled = false;
    private String host = "";
    private int port = 25;
    /**
     * Same default that SMTPServerHTMLResponse restores when the sender name field is left blank.
     */
    private String sendFromName = "JAMF Software Server";
    private String sendFromEmail = "";
    private int timeout = 5;
    private boolean authRequired = false;
    private String username = "";
    private String password = "";
    /**
     * Holds one of the ENCRYPTION_VALUE_* codes; isSSL and isTLS compare against it, and
     * getObjectDescription uses it as an array index.
     */
    private int encryption = ENCRYPTION_VALUE_NONE;

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "Read SMTP Server";
        privilegeUpdate = "Update SMTP Server";
        privilegeDelete = "";
        humanReadableName = "SMTP Server";
        humanReadableNamePlural = "SMTP Server";
    }

    public SMTPServer() {
        init();
    }

    /**
     * The integer columns enabled and requires_auth count as true only when exactly 1; the
     * password arrives encrypted and is held here in plain form after PasswordService.decrypt.
     */
    public SMTPServer(ResultSet rs) throws SQLException {
        init();
        setEnabled(rs.getInt("enabled") == 1);
        setHost(rs.getString("hostname"));
        setPort(rs.getInt("port"));
        setSendFromEmail(rs.getString("send_from"));
        setSendFromName(rs.getString("send_from_name"));
        setTimeout(rs.getInt("timeout"));
        setAuthRequired(rs.getInt("requires_auth") == 1);
        setUsername(rs.getString("username"));
        setPassword(PasswordService.decrypt(rs.getString("password_encrypted")));
        setEncryption(rs.getInt("encryption"));
    }

    @Override
    public boolean create(Account user) {
        return new SMTPServerHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new SMTPServerHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new SMTPServerHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        // The helper's no-argument delete clears the whole table, since there is only one record
        // to remove.
        return new SMTPServerHelper().delete();
    }

    @Override
    public int getID() {
        // Always 0: there is one server record, and SMTPServerHelper.read ignores the ID anyway.
        return 0;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_SMTP_SERVER;
    }

    @Override
    public String getName() {
        return UNIVERSAL_SMTP_SERVER_NAME;
    }

    @Override
    public void setID(int id) {
        // there is no ID for this object
    }

    @Override
    public void setName(String name) {
        // there is no name for this object
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isSSL() {
        return encryption == ENCRYPTION_VALUE_SSL;
    }

    public boolean isTLS() {
        return encryption == ENCRYPTION_VALUE_TLS;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public String getSendFromName() {
        return sendFromName;
    }

    public void setSendFromName(String sendFromName) {
        this.sendFromName = sendFromName;
    }

    public String getSendFromEmail() {
        return sendFromEmail;
    }

    public void setSendFromEmail(String sendFromEmail) {
        this.sendFromEmail = sendFromEmail;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Enabled", enabled);
        description.addAttribute("Hostname", host, false);
        description.addAttribute("Port", port);
        // An encryption value outside 0 to 2 would make this index throw
        // ArrayIndexOutOfBoundsException, so the field must stay within the three codes.
        description.addAttribute("Encryption", ENCRYPTION_OPTIONS[encryption], false);
        description.addAttribute("Sender Name", sendFromName, true);
        description.addAttribute("Sender Email", sendFromEmail, true);
        // The password is not part of the description; only the username is shown.
        description.addAttribute("Username", username, true);
        description.addAttribute("Timeout", timeout);
        return description.toString();
    }

    @Override
    public SMTPServer getCopy() {
        SMTPServer o = null;
        try {
            o = (SMTPServer) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("SMTPServer CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }

    public String set_smtp_server(List<XMLObjectPair> fields) {
        String worked = "";
        // Resetting to none first means a list without a true ssl or tls field ends unencrypted;
        // if both are true, whichever comes later in the list wins.
        setEncryption(ENCRYPTION_VALUE_NONE);

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            String fieldValue = (String) field.getSecond();
            try {
                // Boolean fields become true only for the exact string "true"; any other value,
                // including "TRUE" or "1", sets false.
                if ("enabled".equals(fieldName)) {
                    this.setEnabled("true".equals(fieldValue));

                } else if ("host".equals(fieldName)) {
                    this.setHost(fieldValue);
                } else if ("port".equals(fieldName)) {
                    // A non-numeric port or timeout throws NumberFormatException, which the catch
                    // below handles, leaving the previous value in place.
                    this.setPort(Integer.parseInt(fieldValue));
                } else if ("timeout".equals(fieldName)) {
                    this.setTimeout(Integer.parseInt(fieldValue));
                } else if ("authorization_required".equals(fieldName)) {
                    this.setAuthRequired("true".equals(fieldValue));
                } else if ("username".equals(fieldName)) {
                    this.setUsername(fieldValue);
                } else if ("password".equals(fieldName)) {
                    this.setPassword(fieldValue);
                } else if ("ssl".equals(fieldName)) {
                    if ("true".equals(fieldValue)) {
                        this.setEncryption(ENCRYPTION_VALUE_SSL);
                    }
                } else if ("tls".equals(fieldName)) {
                    if ("true".equals(fieldValue)) {
                        this.setEncryption(ENCRYPTION_VALUE_TLS);
                    }
                } else if ("send_from_name".equals(fieldName)) {
                    this.setSendFromName(fieldValue);
                } else if ("send_from_email".equals(fieldName)) {
                    this.setSendFromEmail(fieldValue);
                }
                // worked is set only in the catch block, so the loop ends at this check on the
                // iteration after the first failing field; unknown field names are ignored.
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with " + fieldName;
            }
        }
        // Returns an empty string when every field applied, otherwise "Problem with " followed by
        // the failing field's name.
        return worked;
    }

}
