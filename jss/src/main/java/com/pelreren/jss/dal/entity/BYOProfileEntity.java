/*
 * Maps a row of byo_profiles: a named profile with enabled and encryption flags, a description,
 * and ten Integer ids, one for each payload kind such as passcode, Wi-Fi, VPN, mail, certificate,
 * contacts and calendars. The ids are plain Integer columns rather than entity associations, so
 * nothing here loads or checks the rows they refer to. displayName and description pass through
 * the inherited checkStringForUnicodeCompliance when set, while every other setter stores its
 * argument as is. equals and hashCode cover all fifteen persistent fields, id included.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "byo_profiles")
public class BYOProfileEntity extends AbstractEntity {

	private static final long serialVersionUID = 6115974838301050559L;

	/**
	 * The database generates the primary key on insert (IDENTITY), so id is null on a new instance
	 * until it is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "byo_profile_id", nullable = false)
	private Integer id;

	/**
	 * Every column here is mapped with nullable = false, including the Integer id fields, while a
	 * new instance starts with all of them null until they are set.
	 */
	@Column(name = "display_name", nullable = false)
	private String displayName;

	@Column(name = "enabled", nullable = false)
	private boolean enabled;

	@Column(name = "encryption_enabled", nullable = false)
	private boolean encryptionEnabled;

	@Column(name = "description", nullable = false)
	private String description;

	/**
	 * Each ProfileId column holds a raw id with no mapped relation. emailProfileId and
	 * mailProfileId are separate columns that are stored, compared and hashed independently.
	 */
	@Column(name = "passcode_profile_id", nullable = false)
	private Integer passcodeProfileId;

	@Column(name = "wifi_profile_id", nullable = false)
	private Integer wifiProfileId;

	@Column(name = "vpn_profile_id", nullable = false)
	private Integer vpnProfileId;

	@Column(name = "mail_profile_id", nullable = false)
	private Integer mailProfileId;

	@Column(name = "open_in_profile_id", nullable = false)
	private Integer openInProfileId;

	@Column(name = "certificate_profile_id", nullable = false)
	private Integer certificateProfileId;

	@Column(name = "email_profile_id", nullable = false)
	private Integer emailProfileId;

	@Column(name = "contacts_profile_id", nullable = false)
	private Integer contactsProfileId;

	@Column(name = "calendars_profile_id", nullable = false)
	private Integer calendarsProfileId;

	@Column(name = "subscribed_calendars_profile_id", nullable = false)
	private Integer subscribedCalendarsProfileId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		// Only displayName and description go through checkStringForUnicodeCompliance; the field
		// keeps whatever that method returns.
		this.displayName = checkStringForUnicodeCompliance(displayName);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = checkStringForUnicodeCompliance(description);
	}

	public Integer getPasscodeProfileId() {
		return passcodeProfileId;
	}

	public void setPasscodeProfileId(Integer passcodeProfileId) {
		// Stores the Integer as given with no check, so null is accepted at this level; the other
		// id setters behave the same way.
		this.passcodeProfileId = passcodeProfileId;
	}

	public Integer getWifiProfileId() {
		return wifiProfileId;
	}

	public void setWifiProfileId(Integer wifiProfileId) {
		this.wifiProfileId = wifiProfileId;
	}

	public Integer getVpnProfileId() {
		return vpnProfileId;
	}

	public void setVpnProfileId(Integer vpnProfileId) {
		this.vpnProfileId = vpnProfileId;
	}

	public Integer getMailProfileId() {
		return mailProfileId;
	}

	public void setMailProfileId(Integer mailProfileId) {
		this.mailProfileId = mailProfileId;
	}

	public Integer getOpenInProfileId() {
		return openInProfileId;
	}

	public void setOpenInProfileId(Integer openInProfileId) {
		this.openInProfileId = openInProfileId;
	}

	public Integer getCertificateProfileId() {
		return certificateProfileId;
	}

	public void setCertificateProfileId(Integer certificateProfileId) {
		this.certificateProfileId = certificateProfileId;
	}

	public Integer getEmailProfileId() {
		return emailProfileId;
	}

	public void setEmailProfileId(Integer emailProfileId) {
		this.emailProfileId = emailProfileId;
	}

	public Integer getContactsProfileId() {
		return contactsProfileId;
	}

	public void setContactsProfileId(Integer contactsProfileId) {
		this.contactsProfileId = contactsProfileId;
	}

	public Integer getCalendarsProfileId() {
		return calendarsProfileId;
	}

	public void setCalendarsProfileId(Integer calendarsProfileId) {
		this.calendarsProfileId = calendarsProfileId;
	}

	public Integer getSubscribedCalendarsProfileId() {
		return subscribedCalendarsProfileId;
	}

	public void setSubscribedCalendarsProfileId(Integer subscribedCalendarsProfileId) {
		this.subscribedCalendarsProfileId = subscribedCalendarsProfileId;
	}

	@Override
	public int hashCode() {
		// Folds the fields in alphabetical order rather than declaration order, each step being
		// result = 31 * result + h. Here h is the field's hash, 0 for null, and 1231 or 1237 for
		// the two booleans. Example: with calendarsProfileId = 5 and certificateProfileId null,
		// the first steps give 31*1 + 5 = 36, then 31*36 + 0 = 1116.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((calendarsProfileId == null) ? 0 : calendarsProfileId.hashCode());
		result = prime * result + ((certificateProfileId == null) ? 0 : certificateProfileId.hashCode());
		result = prime * result + ((contactsProfileId == null) ? 0 : contactsProfileId.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((emailProfileId == null) ? 0 : emailProfileId.hashCode());
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (encryptionEnabled ? 1231 : 1237);
		// Because id is hashed and the database assigns it on insert, the hash of an unsaved
		// instance changes after it is persisted.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((mailProfileId == null) ? 0 : mailProfileId.hashCode());
		result = prime * result + ((openInProfileId == null) ? 0 : openInProfileId.hashCode());
		result = prime * result + ((passcodeProfileId == null) ? 0 : passcodeProfileId.hashCode());
		result = prime * result + ((subscribedCalendarsProfileId == null) ? 0 : subscribedCalendarsProfileId.hashCode());
		result = prime * result + ((vpnProfileId == null) ? 0 : vpnProfileId.hashCode());
		result = prime * result + ((wifiProfileId == null) ? 0 : wifiProfileId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass comparison needs an exact class match, so a subclass instance with
		// identical fields is unequal.
		if (getClass() != obj.getClass())
			return false;
		BYOProfileEntity other = (BYOProfileEntity) obj;
		// Each object field follows the same pattern: two nulls match, null against a value fails,
		// and otherwise Integer or String equals decides. The first mismatch returns false, and
		// fields are checked in the same order hashCode folds them.
		if (calendarsProfileId == null) {
			if (other.calendarsProfileId != null)
				return false;
		} else if (!calendarsProfileId.equals(other.calendarsProfileId))
			return false;
		if (certificateProfileId == null) {
			if (other.certificateProfileId != null)
				return false;
		} else if (!certificateProfileId.equals(other.certificateProfileId))
			return false;
		if (contactsProfileId == null) {
			if (other.contactsProfileId != null)
				return false;
		} else if (!contactsProfileId.equals(other.contactsProfileId))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (emailProfileId == null) {
			if (other.emailProfileId != null)
				return false;
		} else if (!emailProfileId.equals(other.emailProfileId))
			return false;
		// Primitive flags compare directly with != and need no null handling.
		if (enabled != other.enabled)
			return false;
		if (encryptionEnabled != other.encryptionEnabled)
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (mailProfileId == null) {
			if (other.mailProfileId != null)
				return false;
		} else if (!mailProfileId.equals(other.mailProfileId))
			return false;
		if (openInProfileId == null) {
			if (other.openInProfileId != null)
				return false;
		} else if (!openInProfileId.equals(other.openInProfileId))
			return false;
		if (passcodeProfileId == null) {
			if (other.passcodeProfileId != null)
				return false;
		} else if (!passcodeProfileId.equals(other.passcodeProfileId))
			return false;
		if (subscribedCalendarsProfileId == null) {
			if (other.subscribedCalendarsProfileId != null)
				return false;
		} else if (!subscribedCalendarsProfileId.equals(other.subscribedCalendarsProfileId))
			return false;
		if (vpnProfileId == null) {
			if (other.vpnProfileId != null)
				return false;
		} else if (!vpnProfileId.equals(other.vpnProfileId))
			return false;
		if (wifiProfileId == null) {
			if (other.wifiProfileId != null)
				return false;
		} else if (!wifiProfileId.equals(other.wifiProfileId))
			return false;
		// Reached only when all fifteen fields have matched.
		return true;
	}

	@Override
	public String toString() {
		// Quotes every value, including booleans and ids, and prints null fields as null. Fields
		// appear in declaration order, unlike the alphabetical order of hashCode and equals.
		return "BYOProfileEntity{" +
				"id='" + id + "'" +
				", displayName='" + displayName + "'" +
				", enabled='" + enabled + "'" +
				", encryptionEnabled='" + encryptionEnabled + "'" +
				", description='" + description + "'" +
				", passcodeProfileId='" + passcodeProfileId + "'" +
				", wifiProfileId='" + wifiProfileId + "'" +
				", vpnProfileId='" + vpnProfileId + "'" +
				", mailProfileId='" + mailProfileId + "'" +
				", openInProfileId='" + openInProfileId + "'" +
				", certificateProfileId='" + certificateProfileId + "'" +
				", emailProfileId='" + emailProfileId + "'" +
				", contactsProfileId='" + contactsProfileId + "'" +
				", calendarsProfileId='" + calendarsProfileId + "'" +
				", subscribedCalendarsProfileId='" + subscribedCalendarsProfileId + "'" +
				"}";
	}

}
