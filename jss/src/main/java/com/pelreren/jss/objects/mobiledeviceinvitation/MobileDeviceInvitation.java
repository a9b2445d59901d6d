/*
 * Holds one mobile device enrollment invitation and moves it between storage, the API and the CRUD
 * layer. It is filled either from a database row by the ResultSet constructor or from parsed API
 * field pairs by set_mobile_device_invitation, which calls set_site for the nested
 * enroll-into-site element. Create, read, update and delete are handed to
 * MobileDeviceInvitationHelper, using the privilege names that init sets. Dates are kept as epoch
 * milliseconds and turned into GregorianCalendar objects on request. Expiration and last action
 * together decide isExpired and isValid.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MobileDeviceInvitation extends CRUDObject implements Cloneable {

	/**
	 * The logger is created under APIResource's class name, so its output goes to that category
	 * rather than one named for this class.
	 */
	protected static final Logger jamfLog = Logger.getLogger(APIResource.class);


	public static final String USED_URL = "User navigated to URL";
	public static final String USED_BYO_APP = "User used Android personal management application";
	
	/**
	 * Starts at -1 until the constructor, setID or setInviteID gives it a value; getID and setID
	 * both route through this field.
	 */
	private int inviteID = -1;
	private String invitation = "";
	private int mobileDeviceID = -1;
	private String sentTo = "";
	private String sentFrom = "";
	private String replyTo = "";
	private String subject = "";
	private String message = "";
	private String username = "";
	private String userMetadata = "";
	/**
	 * None is the starting state; isValid treats only EnrollmentComplete as a used invitation.
	 */
	private MobileDeviceInvitationLastAction lastAction = MobileDeviceInvitationLastAction.None;
	private String errorMessage = "";
	/**
	 * The constructor stores a column value of 1 as true and any other value as false; the API
	 * path stores true only for the exact string "true".
	 */
	private boolean loginRequired = true;
	private boolean multipleUseAllowed = false;
	/**
	 * The three epoch fields hold milliseconds and default to 0. An expiration of 0 counts as
	 * already expired, because 0 is below the current time; Long.MAX_VALUE is used for invitations
	 * that never expire.
	 */
	private long sentDateEpoch;
	private long lastActionDateEpoch;
	private long expirationDateEpoch;
	private MobileDeviceOS mobileDeviceOS = MobileDeviceOS.iOS4;
	private MobileDeviceInvitationStatus mobileDeviceInviteStatus = MobileDeviceInvitationStatus.PENDING;
	private MobileDeviceInvitationType invitationType = MobileDeviceInvitationType.URL;
	/**
	 * -1 means no enrollment site; set_site writes -1 for id "-1" and for the names "None" or "No
	 * Site Assigned".
	 */
	private int enrollIntoSiteID = -1;
	private boolean keepExistingSiteMembership = false;
	private MobileDeviceInvitationMethod method = MobileDeviceInvitationMethod.Email;




	/**
	 * init runs first so the privilege names and site awareness are set before the columns are
	 * copied. userMetadata, mobileDeviceOS, mobileDeviceInviteStatus, method and recipients are
	 * not read from the row and keep their field defaults. JDBC getString returns null for SQL
	 * NULL, so text fields can end up null instead of the "" default.
	 */
	public MobileDeviceInvitation(ResultSet rs) throws SQLException {
		init();

		inviteID = rs.getInt("invite_id");
		invitation = rs.getString("invitation");
		mobileDeviceID = rs.getInt("mobile_device_id");
		sentTo = rs.getString("sent_to");
		sentFrom = rs.getString("sent_from");
		replyTo = rs.getString("reply_to");
		subject = rs.getString("subject");
		message = rs.getString("message");
		username = rs.getString("username");
		lastAction = MobileDeviceInvitationLastAction.getTypeForValue(rs.getInt("last_action_enum"));
		invitationType = MobileDeviceInvitationType.typeForValue(rs.getInt("invite_type"));
		errorMessage = rs.getString("error_message");
		loginRequired = (rs.getInt("require_login") == 1);
		multipleUseAllowed = (rs.getInt("allow_multiple_uses") == 1);
		sentDateEpoch = rs.getLong("date_sent_epoch");
		lastActionDateEpoch = rs.getLong("last_action_date_epoch");
		expirationDateEpoch = rs.getLong("expiration_date_epoch");
		enrollIntoSiteID = rs.getInt("enroll_into_site_id");
		keepExistingSiteMembership = rs.getInt("keep_existing_site_membership") == 1;
		// isPersonal is declared further down, but field initializers run before the constructor
		// body, so the value from the row is not overwritten by the false initializer.
		isPersonal = rs.getInt("is_personal") == 1;
	}
        
        public MobileDeviceInvitation()
        {
            init();
        }

	@Override
	protected void init()
        {
            this.privilegeCreate = "Create Mobile Device Enrollment Invitations";
            this.privilegeRead = "Read Mobile Device Enrollment Invitations";
            this.privilegeUpdate = "Update Mobile Device Enrollment Invitations";
            this.privilegeDelete = "Delete Mobile Device Enrollment Invitations";
            this.siteAware = true;
            this.humanReadableName = "Mobile Device Enrollment Invitation";
            this.humanReadableNamePlural = "Mobile Device Enrollment Invitations";
        }

	@Override
	public int getID() {
		return this.getInviteID();
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION;
	}

	@Override
	public String getName() {
		// The recipient address serves as the display name, and setName ignores its argument, so
		// the name changes only through setSentTo.
		return this.sentTo;
	}

	@Override
	public void setID(int id) {
		this.setInviteID(id);
	}

	@Override
	public void setName(String name) {
		// do nothing
	}

	@Override
	public boolean create(Account user) {
		// Each CRUD method builds a new helper, so the object keeps no helper state between calls.
		return (new MobileDeviceInvitationHelper()).create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		// Only inviteID is used for the lookup. The result is a separate object returned by the
		// helper; this instance is left unchanged.
		return (new MobileDeviceInvitationHelper()).read(this.getInviteID(), user);
	}

	@Override
	public boolean update(Account user) {
		return (new MobileDeviceInvitationHelper()).update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return (new MobileDeviceInvitationHelper()).delete(this, user);
	}

	@Override
	public String getObjectDescription(boolean html) {
		// The description contains the ID, the site and the invitation string, in that order.
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", this.getID());
		description.addAttribute("Site", getSite());
		description.addAttribute("Invitation", invitation, true);
		return description.toString();
	}

	/**
	 * @return the inviteID
	 */
	public int getInviteID() {
		return inviteID;
	}

	/**
	 * @param inviteID the inviteID to set
	 */
	public void setInviteID(int inviteID) {
		this.inviteID = inviteID;
	}

	/**
	 * @return the invitation
	 */
	public String getInvitation() {
		return invitation;
	}

	/**
	 * @param invitation the invitation to set
	 */
	public void setInvitation(String invitation) {
		this.invitation = invitation;
	}

	/**
	 * @return the mobileDeviceID
	 */
	public int getMobileDeviceID() {
		return mobileDeviceID;
	}

	/**
	 * @param mobileDeviceID the mobileDeviceID to set
	 */
	public void setMobileDeviceID(int mobileDeviceID) {
		this.mobileDeviceID = mobileDeviceID;
	}

	/**
	 * @return the sentTo
	 */
	public String getSentTo() {
		return sentTo;
	}

	/**
	 * @param sentTo the sentTo to set
	 */
	public void setSentTo(String sentTo) {
		this.sentTo = sentTo;
	}

	/**
	 * @return the sentFrom
	 */
	public String getSentFrom() {
		return sentFrom;
	}

	/**
	 * @param sentFrom the sentFrom to set
	 */
	public void setSentFrom(String sentFrom) {
		this.sentFrom = sentFrom;
	}

	/**
	 * @return the replyTo
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo the replyTo to set
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the userMetadata
	 */
	public String getUserMetadata() {
		return userMetadata;
	}

	/**
	 * @param userMetadata the userMetadata to set
	 */
	public void setUserMetadata(String userMetadata) {
		this.userMetadata = userMetadata;
	}

	/**
	 * @return the lastAction
	 */
	public MobileDeviceInvitationLastAction getLastAction() {
		return lastAction;
	}

	/**
	 * @param lastActionDateEpoch the lastActionDateEpoch to set
	 */
	public void setLastActionDateEpoch(long lastActionDateEpoch) {
		this.lastActionDateEpoch = lastActionDateEpoch;
	}

	/**
	 * @param lastAction the lastAction to set
	 */
	public void setLastAction(MobileDeviceInvitationLastAction lastAction) {
		this.lastAction = lastAction;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the loginRequired
	 */
	public boolean isLoginRequired() {
		return loginRequired;
	}

	/**
	 * @param loginRequired the loginRequired to set
	 */
	public void setLoginRequired(boolean loginRequired) {
		this.loginRequired = loginRequired;
	}

	/**
	 * @return the multipleUseAllowed
	 */
	public boolean isMultipleUseAllowed() {
		return multipleUseAllowed;
	}

	/**
	 * @param multipleUseAllowed the multipleUseAllowed to set
	 */
	public void setMultipleUseAllowed(boolean multipleUseAllowed) {
		this.multipleUseAllowed = multipleUseAllowed;
	}

	/**
	 * @return the sentDateEpoch
	 */
	public long getSentDateEpoch() {
		return sentDateEpoch;
	}

	public GregorianCalendar getSentDate() {
		// Converts the stored milliseconds on each call, so a later setSentDateEpoch is reflected
		// at once.
		return DateUtils.getGCFromEpoch(sentDateEpoch);
	}

	/**
	 * @param sentDate the sentDateEpoch to set
	 */
	public void setSentDateEpoch(long sentDate) {
		this.sentDateEpoch = sentDate;
	}

	/**
	 * @return the lastActionDateEpoch
	 */
	public long getLastActionDateEpoch() {
		return lastActionDateEpoch;
	}

	public GregorianCalendar getLastActionDate() {
		return DateUtils.getGCFromEpoch(lastActionDateEpoch);
	}

	/**
	 * @return the expirationDateEpoch
	 */
	public long getExpirationDateEpoch() {
		return expirationDateEpoch;
	}

	public GregorianCalendar getExpirationDate() {
		return DateUtils.getGCFromEpoch(expirationDateEpoch);
	}

	public boolean isExpired() {
		// The comparison is strict, so an expiration equal to the current millisecond is not yet
		// expired. Long.MAX_VALUE is never expired, and the default 0 always is.
		return (expirationDateEpoch < System.currentTimeMillis());
	}

	/**
	 * @param expirationDateEpoch the expirationDateEpoch to set
	 */
	public void setExpirationDateEpoch(long expirationDateEpoch) {
		this.expirationDateEpoch = expirationDateEpoch;
	}

	/**
	 * Overload for parsed dates. Going through GregorianCalendar yields the same milliseconds as
	 * the Date's own value.
	 */
	public void setExpirationDateEpoch(Date expirationDate) {
		GregorianCalendar date = new GregorianCalendar();
		date.setTime(expirationDate);
		this.expirationDateEpoch = date.getTimeInMillis();
	}

	/**
	 * @return the mobileDeviceOS
	 */
	public MobileDeviceOS getMobileDeviceOS() {
		return mobileDeviceOS;
	}

	/**
	 * @param mobileDeviceOS the mobileDeviceOS to set
	 */
	public void setMobileDeviceOS(MobileDeviceOS mobileDeviceOS) {
		this.mobileDeviceOS = mobileDeviceOS;
	}

	/**
	 * @return the mobileDeviceInviteStatus
	 */
	public MobileDeviceInvitationStatus getMobileDeviceInviteStatus() {
		return mobileDeviceInviteStatus;
	}

	/**
	 * @param mobileDeviceInviteStatus the mobileDeviceInviteStatus to set
	 */
	public void setMobileDeviceInviteStatus(MobileDeviceInvitationStatus mobileDeviceInviteStatus) {
		this.mobileDeviceInviteStatus = mobileDeviceInviteStatus;
	}

	/**
	 * @return the enrollIntoSiteID
	 */
	public int getEnrollIntoSiteID() {
		return enrollIntoSiteID;
	}

	/**
	 * @param enrollIntoSiteID the enrollIntoSiteID to set
	 */
	public void setEnrollIntoSiteID(int enrollIntoSiteID) {
		this.enrollIntoSiteID = enrollIntoSiteID;
	}

	/**
	 * @return the keepExistingSiteMembership
	 */
	public boolean isKeepExistingSiteMembership() {
		return keepExistingSiteMembership;
	}

	/**
	 * @param keepExistingSiteMembership the keepExistingSiteMembership to set
	 */
	public void setKeepExistingSiteMembership(boolean keepExistingSiteMembership) {
		this.keepExistingSiteMembership = keepExistingSiteMembership;
	}

	/**
	 * @return the method
	 */
	public MobileDeviceInvitationMethod getMethod() {
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(MobileDeviceInvitationMethod method) {
		this.method = method;
	}

	/**
	 * @return the recipients
	 */
	public List<String> getRecipients() {
		// Returns the field itself and not a copy, so callers can add to or clear the list that
		// this object holds.
		return recipients;
	}

	/**
	 * @return the invitationType
	 */
	public MobileDeviceInvitationType getInvitationType() {
		return invitationType;
	}

	/**
	 * @param invitationType the invitationType to set
	 */
	public void setInvitationType(MobileDeviceInvitationType invitationType) {
		this.invitationType = invitationType;
	}

	private boolean isPersonal = false;
	/**
	 * @return the personal
	 */
	public boolean isPersonal() {
		return isPersonal;
	}

	/**
	 * @param personal the personal to set
	 */
	public void setPersonal(boolean isPersonal) {
		this.isPersonal = isPersonal;
	}


	/**
	 * Object.clone is shallow, so a copy made by getCopy shares this same list with the original.
	 */
	private final List<String> recipients = new ArrayList<String>();

	public boolean isValid() {
		// Uses the same strict test as isExpired.
		boolean expired = (this.getExpirationDateEpoch() < System.currentTimeMillis());
		boolean inviteUsed = (this.getLastAction() == MobileDeviceInvitationLastAction.EnrollmentComplete);
		// Valid means not expired and either reusable or not yet completed. For example, with
		// multipleUseAllowed false and lastAction EnrollmentComplete, the result is false even
		// when the expiration lies far in the future; with multipleUseAllowed true, the same
		// invitation stays valid.
		return !expired && (isMultipleUseAllowed() || !inviteUsed);
	}

	@Override
	public String toString() {
		// Prints fields up to mobileDeviceInviteStatus. invitationType, enrollIntoSiteID,
		// keepExistingSiteMembership, method, isPersonal and recipients are left out.
		StringBuilder builder = new StringBuilder();
		builder.append("MobileDeviceInvitation\n[\n");
		builder.append("inviteID=");
		builder.append(inviteID);
		builder.append(", \n");
		builder.append("invitation=");
		builder.append(invitation);
		builder.append(", \n");
		builder.append("mobileDeviceID=");
		builder.append(mobileDeviceID);
		builder.append(", \n");
		builder.append("sentTo=");
		builder.append(sentTo);
		builder.append(", \n");
		builder.append("sentFrom=");
		builder.append(sentFrom);
		builder.append(", \n");
		builder.append("replyTo=");
		builder.append(replyTo);
		builder.append(", \n");
		builder.append("subject=");
		builder.append(subject);
		builder.append(", \n");
		builder.append("message=");
		builder.append(message);
		builder.append(", \n");
		builder.append("username=");
		builder.append(username);
		builder.append(", \n");
		builder.append("userMetadata=");
		builder.append(userMetadata);
		builder.append(", \n");
		builder.append("lastAction=");
		builder.append(lastAction);
		builder.append(", \n");
		builder.append("errorMessage=");
		builder.append(errorMessage);
		builder.append(", \n");
		builder.append("loginRequired=");
		builder.append(loginRequired);
		builder.append(", \n");
		builder.append("multipleUseAllowed=");
		builder.append(multipleUseAllowed);
		builder.append(", \n");
		builder.append("sentDateEpoch=");
		builder.append(sentDateEpoch);
		builder.append(", \n");
		builder.append("lastActionDateEpoch=");
		builder.append(lastActionDateEpoch);
		builder.append(", \n");
		builder.append("expirationDateEpoch=");
		builder.append(expirationDateEpoch);
		builder.append(", \n");
		builder.append("mobileDeviceOS=");
		builder.append(mobileDeviceOS);
		builder.append(", \n");
		builder.append("mobileDeviceInviteStatus=");
		builder.append(mobileDeviceInviteStatus);
		builder.append("\n]");
		return builder.toString();
	}

	@Override
	public MobileDeviceInvitation getCopy() {
		MobileDeviceInvitation o = null;
		try {
			// A shallow clone: strings and enums are shared, and so is the recipients list. If
			// clone throws, the exception is swallowed and null is returned.
			o = (MobileDeviceInvitation)this.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}

	public String set_mobile_device_invitation(List<XMLObjectPair> fields) {
		// Empty means every field was applied. Otherwise the string holds the first error message,
		// and the loop stops right after the field that set it.
		String worked = "";

		Iterator<XMLObjectPair> it = fields.iterator();
		while (it.hasNext()) {
			// Each pair is a field name and its value: a String for simple elements, or a List of
			// pairs for site and enroll_into_site. Names not matched below are ignored without an
			// error. The id, sent-date and last-action-date names match empty branches, so they
			// are accepted but never change the object.
			XMLObjectPair field = it.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {

				// ID
				// NO-OP
				if ("id".equals(fieldName)) {
				}

				// Invitation
				else if ("invitation".equals(fieldName)) {
					// A value that is not a String fails the cast, and the outer catch turns that
					// into the generic error.
					this.setInvitation((String)fieldValue);
				}

				// Mobile Device ID
				else if ("mobile_device_id".equals(fieldName)) {
					try {
						// A missing or non-integer value is reported under its own message, which
						// then stops the loop.
						this.setMobileDeviceID(Integer.parseInt((String)fieldValue));
					} catch (Exception e) {
						worked = "mobile_device_id must be an integer";
					}
				}

				// Sent To
				else if ("sent_to".equals(fieldName)) {
					this.setSentTo((String)fieldValue);
				}

				// Sent From
				else if ("sent_from".equals(fieldName)) {
					this.setSentFrom((String)fieldValue);
				}

				// Reply To
				else if ("reply_to".equals(fieldName)) {
					this.setReplyTo((String)fieldValue);
				}

				// Subject
				else if ("subject".equals(fieldName)) {
					this.setSubject((String)fieldValue);
				}

				// Message
				else if ("message".equals(fieldName)) {
					// A null message fails at indexOf and reaches the outer catch. A message
					// already containing "%@" is stored as it is, with no decoding or trimming,
					// and a blank message is stored unchanged.
					String s = (String)fieldValue;
					if ((s.indexOf("%@") == -1) && StringUtils.isNotBlank(s)) {
						try {
							// Handles a URL-encoded placeholder. For example, "Enroll%20%25%40"
							// decodes to "Enroll %@", which passes the second check; a decoded
							// text still lacking "%@" is rejected.
							s = URLDecoder.decode(s, "UTF-8").trim();
						} catch (UnsupportedEncodingException e) {
							worked = "The invitation message should include the string %@ in order for a URL to be included";
						}
						if (s.indexOf("%@") == -1) {
							worked = "The invitation message should include the string %@ in order for a URL to be included";
						}
					}
					// The message is stored only when no error has been recorded, so a rejected
					// text never replaces the current message.
					if (StringUtils.isBlank(worked)) {
						this.setMessage(s);
					}
				}

				// Username
				else if ("username".equals(fieldName)) {
					this.setUsername((String)fieldValue);
				}

				// Last Action
				else if (("last_action".equals(fieldName))
						|| ("last_action_status".equals(fieldName))) {
					// Both names map to the same setter; the enum lookup is done by name, not by
					// the stored integer value.
					this.setLastAction(MobileDeviceInvitationLastAction.typeForName((String)fieldValue));
				}

				// Invitation Type
				else if ("invitation_type".equals(fieldName)) {
					this.setInvitationType(MobileDeviceInvitationType.typeForName((String)fieldValue));
				}

				// Error Message
				else if ("error_message".equals(fieldName)) {
					this.setErrorMessage((String)fieldValue);
				}

				// Require Login
				else if ("require_login".equals(fieldName)) {
					// Not cast, so a value that is not a String simply gives false. The match is
					// exact and case-sensitive, so "TRUE" also gives false.
					this.setLoginRequired("true".equals(fieldValue));
				}

				// Allow Multiple Uses
				else if ("allow_multiple_uses".equals(fieldName)) {
					this.setMultipleUseAllowed("true".equals(fieldValue));
				}

				// Sent Date
				// NO-OP
				else if (("date_sent".equals(fieldName)) || ("date_sent_utc".equals(fieldName))
						|| ("date_sent_epoch".equals(fieldName))) {
				}

				// Last Updated Date
				// NO-OP
				else if (("last_action_date".equals(fieldName))
						|| ("last_action_date_utc".equals(fieldName))
						|| ("last_action_status_date_utc".equals(fieldName))
						|| ("last_action_date_epoch".equals(fieldName))
						|| ("last_action_status_date_epoch".equals(fieldName))) {
				}

				// Expiration Date
				else if (("expiration_date".equals(fieldName)) || ("lifetime".equals(fieldName))) {
					// Blank, "unlimited" in any case, or a numeric lifetime of -1 all mean no
					// expiry. Any other numeric value is a number of seconds from now; any
					// remaining text is parsed as a local date-time.
					String s = (String)fieldValue;
					if (StringUtils.isBlank(s)) {
						this.setExpirationDateEpoch(Long.MAX_VALUE);
					}
					else if ("unlimited".equalsIgnoreCase(s)) {
						this.setExpirationDateEpoch(Long.MAX_VALUE);
					}
					else if (StringUtils.isNumeric(s)) {
						// A string that passes the numeric check but exceeds int range makes
						// parseInt throw, which leads to the generic error.
						int lifetime = Integer.parseInt(s);
						if (lifetime == -1) {
							this.setExpirationDateEpoch(Long.MAX_VALUE);
						}
						else {
							// Multiplying by 1000L keeps the math in long. For example, 3000000
							// seconds is 3000000000 ms, more than an int can hold; 3600 gives now
							// plus 3600000 ms.
							this.setExpirationDateEpoch((lifetime * 1000L) + System.currentTimeMillis());
						}
					}
					else {
						// Parsed in the JVM's default time zone. If parsing fails, d keeps the
						// current time and is still stored, so the expiration becomes now while
						// the error message stops the loop.
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date d = new Date();
						try {
							d = dateFormat.parse(s);
						} catch (Exception e) {
							worked = "Unable to parse date, format expected is yyyy-MM-dd HH:mm:ss";
						}
						this.setExpirationDateEpoch(d);
					}
				}

				else if ("expiration_date_utc".equals(fieldName)) {
					String s = (String)fieldValue;
					if (StringUtils.isBlank(s)) {
						this.setExpirationDateEpoch(Long.MAX_VALUE);
					}
					else {
						// The Z pattern expects a numeric offset such as +0000 after the
						// milliseconds. A parse failure stores the current time, the same as the
						// local-format branch.
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
						Date d = new Date();
						try {
							d = dateFormat.parse(s);
						} catch (Exception e) {
							worked = "Unable to parse expiration_date_utc, format expected is yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
						}
						this.setExpirationDateEpoch(d);
					}
				}

				// Expiration Date Epoch
				else if ("expiration_date_epoch".equals(fieldName)) {
					try {
						// The raw value is taken as milliseconds since the epoch, with no
						// conversion. A null or non-numeric value gives the specific message.
						this.setExpirationDateEpoch(Long.parseLong((String)fieldValue));
					} catch (Exception e) {
						worked = "Problem with expiration_date_epoch";
					}
				}

				// Enroll into Site
				else if ("enroll_into_site".equals(fieldName)) {
					// The nested pairs are resolved into enrollIntoSiteID. The returned string
					// replaces worked, so a blank result means the site was accepted.
					worked = set_site((List<XMLObjectPair>)fieldValue);
				}

				// Keep Existing Site Membership
				else if ("keep_existing_site_membership".equals(fieldName)) {
					this.setKeepExistingSiteMembership("true".equals(fieldValue));
				}

				// Site
				else if ("site".equals(fieldName)) {
					// Sets the site the invitation object itself belongs to, which is separate
					// from enrollIntoSiteID, the site an enrolling device joins.
					worked = (new APIScopeSiteUtils()).set_site(this, (List<XMLObjectPair>)fieldValue);
				}

				// Stops at the first reported error. After an exception, worked is already set, so
				// the loop ends after the next field has been handled.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				// an exception records the error but processing moves on to the next field
				worked = "Problem with mobile_device_invitation";
			}
		}

		// Fields applied before the error remain set on the object; nothing is rolled back.
		return worked;
	}

	public String set_site(List<XMLObjectPair> fields) {
		// Resolves an enroll_into_site element's id or name pairs to a site ID; the last pair that
		// resolves wins.
		String worked = "";

		Iterator<XMLObjectPair> it = fields.iterator();
		while (it.hasNext()) {
			XMLObjectPair field = it.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {

				// ID
				if ("id".equals(fieldName)) {
					// The exact string "-1" clears the enrollment site and leaves the loop at
					// once, so any pairs after it, a name included, are not read.
					if ("-1".equals(fieldValue)) {
						this.setEnrollIntoSiteID(-1);
						break;
					}
					else {
						// The site ID is stored as the lookup returns it, not taken from the input
						// string. An unknown ID sets the error and leaves the current value
						// unchanged.
						Site s = SiteHelper.getSiteByID((String)fieldValue);
						if (s == null) {
							worked = "Problem with site ID";
						}
						else {
							this.setEnrollIntoSiteID(s.getID());
						}
					}
				}

				// Name
				else if ("name".equals(fieldName)) {
					// These two names, in any case, clear the site without a lookup. Unlike id
					// "-1", the loop then goes on to later pairs.
					if ("None".equalsIgnoreCase((String)fieldValue)
						|| "No Site Assigned".equalsIgnoreCase((String)fieldValue)) {
						this.setEnrollIntoSiteID(-1);
					}
					else {
						// An unknown name gives an error, which stops the loop and leaves
						// enrollIntoSiteID as it was.
						Site s = SiteHelper.getSiteByName((String)fieldValue);
						if (s == null) {
							worked = "Problem with site name";
						}
						else {
							this.setEnrollIntoSiteID(s.getID());
						}
					}
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				// Unlike the specific messages, this one does not break right away; the loop stops
				// after the next pair, because worked is already non-blank.
				worked = "Problem with site";
			}
		}

		return worked;
	}
}
