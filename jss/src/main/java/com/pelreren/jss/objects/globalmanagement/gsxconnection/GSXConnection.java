/*
 * Holds GSX connection settings and persists them through a helper bean looked up lazily from
 * SpringBridge. read loads record 0 and update saves this object; create and delete do nothing and
 * return false. Objects come from the no-argument constructor, from a result set row where blank
 * columns fall back to defaults and a blank URI is picked from the region, or from the entity
 * transformer. set_gsx_connection applies name/value pairs from XML input. Equality and hashing
 * use only the service account number.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.keystores.JSSKeystore;
import com.pelreren.jss.objects.keystores.JSSKeystoreHelper;
import com.pelreren.jss.objects.keystores.KeystoreType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is the POJO and DAO for the GSX connection settings
 */
public class GSXConnection extends CRUDObject implements Cloneable {

	private static final Logger jamfLog = Logger.getLogger(GSXConnection.class);

	private static final String DEFAULT_LANGUAGE = "EN";
	private static final String DEFAULT_TIME_ZONE = "PST";

	private GSXConnectionHelper gsxConnectionHelper;
	private boolean enableGSX = false;
	private String userName = "";
	private String password = "";
	private JSSKeystore keystore = null;
	private String serviceAccountNo = "";
	private String shipToNo = "";
	private String languageCode = DEFAULT_LANGUAGE;
	private String timeZone = DEFAULT_TIME_ZONE;
	private String region = "Americas";
	/**
	 * Default endpoint matching the "Americas" region default, used until a row or setter supplies
	 * another.
	 */
	private String uri = "https://gsxws2.apple.com/gsx-ws/services/am/asp";
	private GSXAuthType authType = GSXAuthType.legacy;

	@Override
	protected void init() {
		// Empty create and delete privileges line up with create and delete returning false.
		privilegeCreate = "";
		privilegeRead = "Read GSX Connection";
		privilegeUpdate = "Update GSX Connection";
		privilegeDelete = "";
		humanReadableName = "GSX Connection";
		humanReadableNamePlural = "GSX Connection";
	}

	public GSXConnection() {
		init();
	}

	/**
	 * Constructs an GSXConnection object from a result set.
	 *
	 * @param rs The result set to construct this object with
	 * @throws SQLException -- This exception is thrown if we can't get data from the result set
	 */
	public GSXConnection(ResultSet rs) throws SQLException {
		// Runs init first so privileges and names are set before fields are filled from the row.
		init();
		setEnableGSX(rs.getInt("enabled") == 1);
		setServiceAccountNo(rs.getString("account_no"));
		setShipToNo(rs.getString("shipto_no"));
		setUserName(rs.getString("username"));
		// A non-blank password_encrypted column wins and is decrypted; otherwise the plain
		// password column is used as is, even if null.
		if (StringUtils.isNotBlank(rs.getString("password_encrypted"))) {
			setPassword(PasswordService.decrypt(rs.getString("password_encrypted")));
		} else {
			setPassword(rs.getString("password"));
		}
		String languageCode = rs.getString("language");
		setLanguageCode(StringUtils.isBlank(languageCode) ? DEFAULT_LANGUAGE : languageCode);
		String timeZone = rs.getString("time_zone");
		setTimeZone(StringUtils.isBlank(timeZone) ? DEFAULT_TIME_ZONE : timeZone);
		String region = rs.getString("region");
		setRegion(StringUtils.isBlank(region) ? "Americas" : region);
		String uri = rs.getString("uri");
		if (StringUtils.isBlank(uri)) {
			// Compares the raw column value, case-sensitively. Region "EMEA" with a blank uri
			// column gives the endpoint whose path segment is emea, while "emea", blank or unknown
			// regions fall to the am endpoint.
			if ("APAC".equals(region)) {
				uri = "https://gsxws2.apple.com/gsx-ws/services/apac/asp";
			} else if ("EMEA".equals(region)) {
				uri = "https://gsxws2.apple.com/gsx-ws/services/emea/asp";
			} else if ("LatinAmerica".equals(region)) {
				uri = "https://gsxws2.apple.com/gsx-ws/services/la/asp";
			} else {
				uri = "https://gsxws2.apple.com/gsx-ws/services/am/asp"; //Defaults to America's
			}
		}
		setUri(uri);
		// valueOf needs the exact lowercase name, e.g. "certificate". A null column throws
		// NullPointerException and any other text throws IllegalArgumentException, neither of
		// which is a SQLException.
		setAuthType(GSXAuthType.valueOf(rs.getString("auth_type")));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: account "A1" gives 31 + "A1".hashCode(); a null account gives 31. This agrees
		// with equals, which also compares only serviceAccountNo.
		result = prime * result
				+ ((serviceAccountNo == null) ? 0 : serviceAccountNo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a GSXConnection.
		if (getClass() != obj.getClass())
			return false;
		GSXConnection other = (GSXConnection) obj;
		if (serviceAccountNo == null) {
			if (other.serviceAccountNo != null)
				return false;
		} else if (!serviceAccountNo.equals(other.serviceAccountNo))
			return false;
		return true;
	}

	@Override
	public boolean create(Account user) {
		return false;
	}

	@Override
	public CRUDObject read(Account user) {
		// Fetches the single stored record by ID 0, matching getID, and returns it as a new object
		// rather than refreshing this one.
		return getGSXConnectionHelper().read(0, user);
	}

	@Override
	public boolean update(Account user) {
		return getGSXConnectionHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return false;
	}


	@Override
	public int getID() {
		// The ID is fixed at 0 and setID ignores its argument, since only one record is read or
		// written.
		return 0;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_GSX_CONNECTION;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setID(int i) {

	}

	@Override
	public void setName(String s) {

	}

	public boolean isEnableGSX() {
		return enableGSX;
	}

	public void setEnableGSX(boolean gsxEnabled) {
		this.enableGSX = gsxEnabled;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userId) {
		this.userName = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServiceAccountNo() {
		return serviceAccountNo;
	}

	public void setServiceAccountNo(String serviceAccountNo) {
		this.serviceAccountNo = serviceAccountNo;
	}

	public String getShipToNo() {
		return shipToNo;
	}

	public void setShipToNo(String shipToNo) {
		this.shipToNo = shipToNo;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String userTimeZone) {
		this.timeZone = userTimeZone;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public JSSKeystore getKeystore() {
		// Loaded once from JSSKeystoreHelper for the gsx type and cached; calling
		// setKeystore(null) makes the next call load it again.
		if (keystore == null) {
			keystore = JSSKeystoreHelper.getInstance().getKeystoreForType(KeystoreType.gsx);
		}
		return keystore;
	}

	public void setKeystore(JSSKeystore keystore) {
		this.keystore = keystore;
	}

	public GSXAuthType getAuthType() {
		return authType;
	}

	public void setAuthType(GSXAuthType authType) {
		this.authType = authType;
	}

	@Override
	public String getObjectDescription(boolean html) {
		// The html flag is passed through to the writer. Only the user name, service account and
		// URI are listed, never the password.
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("Name", getUserName(), false);
		description.addAttribute("Service Account", getServiceAccountNo(), false);
		description.addAttribute("URI", getUri(), false);
		return description.toString();
	}

	private GSXConnectionHelper getGSXConnectionHelper() {
		// Cached after the first lookup, so SpringBridge beans must be available before the first
		// read or update.
		if (gsxConnectionHelper == null) {
			gsxConnectionHelper = SpringBridge.beans().getGSXConnectionHelper();
		}
		return gsxConnectionHelper;
	}

	@Override
	public GSXConnection getCopy() {
		GSXConnection o = null;
		// On CloneNotSupportedException the error is logged and null is returned.
		try {
			o = (GSXConnection) clone();
		} catch (CloneNotSupportedException cnse) {
			jamfLog.error("SMTPServer CloneNotSupportedException " + cnse, cnse);
		}
		return o;
	}

	/**
	 * Returns "" when every pair is applied, otherwise "Problem with <field>". Names not listed
	 * here, such as language or auth type, are skipped silently.
	 */
	public String set_gsx_connection(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("enabled".equals(fieldName)) {
					// True only for the exact string "true". A null value throws
					// NullPointerException, which is caught and reported as a problem with
					// "enabled".
					setEnableGSX(fieldValue.equals("true"));
				} else if ("username".equals(fieldName)) {
					// A non-String value throws ClassCastException, caught below and reported for
					// this field name.
					setUserName((String) fieldValue);
				} else if ("password".equals(fieldName)) {
					setPassword((String) fieldValue);
				} else if ("account_number".equals(fieldName)) {
					setServiceAccountNo((String) fieldValue);
				} else if ("region".equals(fieldName)) {
					setRegion((String) fieldValue);
				} else if ("uri".equals(fieldName)) {
					setUri((String) fieldValue);
				}
				// worked is set only in the catch block, so after a failed field the loop stops
				// once the following field has been applied.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with " + fieldName;
			}
		}
		return worked;
	}
}
