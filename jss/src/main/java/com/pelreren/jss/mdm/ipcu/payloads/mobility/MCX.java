/*
 * Holds the settings of a com.apple.MCX payload in five sections: mobility, energy saver, login
 * window, security and privacy, and restrictions. Each section has its own enabled flag. The
 * constructors call setDefaults, which turns every flag off, and every setter turns its own
 * section's flag on, so a section reaches the output only once something in it has been set or
 * copied. appendXML writes the parent payload entries and then the keys of each enabled section in
 * that fixed order. The copy methods take one section from another MCX, isEnabledFor and
 * isSettingEnabled report the flags, and fromXML hands parsing to the base class.
 */
package com.pelreren.jss.mdm.ipcu.payloads.mobility;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.energysaver.EnergySaverProfile;
import com.pelreren.jss.mdm.ipcu.payloads.energysaver.EnergySaverSchedule;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MCX extends Payload {
	/**
	 * Passed to the base constructor as the payload type, so every instance reports the same type
	 * string.
	 */
	public static final String PayloadType = "com.apple.MCX";

	/**
	 * Limit on the size of a mobile account
	 *
	 */
	public enum MobilityMaxSize {
		/**
		 * The string each constant holds is what appendXML writes under
		 * cachedaccounts.create.maxSize, and it is what the String setter matches against, so
		 * DONTRESTRICT writes an empty value and FIXED writes "fixed".
		 */
		DONTRESTRICT(""), FIXED("fixed"), PERCENT("percentOfNetworkHome");

		private String string;

		MobilityMaxSize(String string) {
			this.string = string;
		}

		public String toString() {
			return string;
		}
	}

	/**
	 * Gates the whole mobility block in appendXML; the values below are kept even while this is
	 * false, so enabling the section later writes whatever they hold at that moment.
	 */
	private boolean mobilityEnabled;
	private boolean cachedaccounts_WarnOnCreate_allowNever;
	private boolean cachedaccounts_create_encrypt;
	private boolean cachedaccounts_create_encrypt_requireMasterPassword;
	/**
	 * Holds "startup" after setDefaults; it is written together with the path that follows, and
	 * appendXML writes the path first.
	 */
	private String cachedaccounts_create_location;
	private String cachedaccounts_create_location_path;
	private MobilityMaxSize cachedaccounts_create_maxSize;
	/**
	 * Kept as a String rather than a number, so appendXML writes it exactly as stored, "262144000"
	 * after setDefaults.
	 */
	private String cachedaccounts_create_maxSize_fixedSize;
	/**
	 * Holds 100 after setDefaults and is written even when the max size mode is not PERCENT.
	 */
	private int cachedaccounts_create_maxSize_percentOfNetworkHome;
	private boolean cachedaccounts_expiry_cond_successfulSync;
	/**
	 * Holds -1 after setDefaults, and appendXML writes that -1 as it stands whenever mobility is
	 * enabled.
	 */
	private int cachedaccounts_expiry_delete_disusedSeconds;
	private boolean com_apple_cachedaccounts_CreateAtLogin;
	private boolean com_apple_cachedaccounts_CreatePHDAtLogin;
	private boolean com_apple_cachedaccounts_WarnOnCreate;

	/**
	 * Gates the energy saver block; the three profile numbers and three profile objects are
	 * written only while this is true.
	 */
	private boolean energySaverEnabled;
	private EnergySaverProfile com_apple_EnergySaver_desktop_ACPower;
	private EnergySaverProfile com_apple_EnergySaver_portable_ACPower;
	private EnergySaverProfile com_apple_EnergySaver_portable_BatteryPower;
	private EnergySaverSchedule com_apple_EnergySaver_desktop_Schedule;
	/**
	 * Each profile number holds -1 after setDefaults and is written unchanged when the section is
	 * enabled.
	 */
	private int com_apple_EnergySaver_desktop_ACPower_ProfileNumber;
	private int com_apple_EnergySaver_portable_ACPower_ProfileNumber;
	private int com_apple_EnergySaver_portable_BatteryPower_ProfileNumber;

	private boolean loginWindowEnabled;
	/**
	 * A single field backs both the DisableGuestAccount and EnableGuestAccount keys, so the two
	 * can never disagree.
	 */
	private boolean DisableGuestAccount;

	private boolean securityPrivacyEnabled;
	private boolean DestroyFVKeyOnStandby;
	private boolean dontAllowFDEDisable;

	private boolean restrictionsEnabled;
	private boolean safariAllowAutoFill;

	/**
	 * Uses an empty identifier base; like the other constructor, it finishes by resetting every
	 * section through setDefaults.
	 */
	public MCX() {
		super(PayloadType, "MCX", "");
		setDefaults();
	}

	public MCX(String identifierBase) {
		super(PayloadType, "MCX", identifierBase);
		setDefaults();
	}

	/**
	 * Also public, so calling it on a live instance wipes every section and turns every enabled
	 * flag off.
	 */
	public void setDefaults() {
		// Runs before the assignments below, so any field it also sets ends up with the value
		// assigned here instead.
		PayloadTypes.initializeStrings(this);

		// Mobility
		cachedaccounts_create_maxSize = MobilityMaxSize.DONTRESTRICT;
		mobilityEnabled = false;
		cachedaccounts_WarnOnCreate_allowNever = false;
		cachedaccounts_create_encrypt = false;
		cachedaccounts_create_encrypt_requireMasterPassword = false;
		cachedaccounts_create_location = "startup";
		cachedaccounts_create_location_path = "";
		cachedaccounts_create_maxSize_fixedSize = "262144000";
		cachedaccounts_create_maxSize_percentOfNetworkHome = 100;
		cachedaccounts_expiry_cond_successfulSync = false;
		cachedaccounts_expiry_delete_disusedSeconds = -1;
		com_apple_cachedaccounts_CreateAtLogin = false;
		com_apple_cachedaccounts_CreatePHDAtLogin = false;
		com_apple_cachedaccounts_WarnOnCreate = false;

		// Energy Saver
		energySaverEnabled = false;
		// Each profile is created fresh with its own payload type, so instances built by the
		// constructors never share profile objects until a copy method assigns references.
		com_apple_EnergySaver_desktop_ACPower = new EnergySaverProfile(
				EnergySaverProfile.EnergySaverPayloadType.Desktop_AC);
		com_apple_EnergySaver_portable_ACPower = new EnergySaverProfile(
				EnergySaverProfile.EnergySaverPayloadType.Portable_AC);
		com_apple_EnergySaver_portable_BatteryPower = new EnergySaverProfile(
				EnergySaverProfile.EnergySaverPayloadType.Portable_Battery);
		com_apple_EnergySaver_desktop_Schedule = new EnergySaverSchedule();
		com_apple_EnergySaver_desktop_ACPower_ProfileNumber = -1;
		com_apple_EnergySaver_portable_ACPower_ProfileNumber = -1;
		com_apple_EnergySaver_portable_BatteryPower_ProfileNumber = -1;

		// Login Window
		loginWindowEnabled = false;
		DisableGuestAccount = false;

		// Security & Privacy
		securityPrivacyEnabled = false;
		DestroyFVKeyOnStandby = false;
		dontAllowFDEDisable = false;

		// Restrictions
		restrictionsEnabled = false;
		safariAllowAutoFill = false;
	}

	@Override
	public void appendXML(Document d, Node root, AppleMDMCapable device, Configuration conf) {
		// Runs before any section, so the base payload's entries always come ahead of this
		// payload's keys.
		super.appendXMLParent(d, root);

		// The last boolean argument differs from key to key within this block, so keep each key
		// paired with its argument when reordering or adding lines; the other sections use the
		// overload without it.
		if (mobilityEnabled) {
			XMLFormatUtility.appendValue(cachedaccounts_WarnOnCreate_allowNever, "cachedaccounts.WarnOnCreate.allowNever", d, root, false);
			XMLFormatUtility.appendValue(cachedaccounts_create_encrypt, "cachedaccounts.create.encrypt", d, root, false);
			XMLFormatUtility.appendValue(cachedaccounts_create_encrypt_requireMasterPassword, "cachedaccounts.create.encrypt.requireMasterPassword", d, root, false);
			XMLFormatUtility.appendValue(cachedaccounts_create_location_path, "cachedaccounts.create.location.path", d, root, true);
			XMLFormatUtility.appendValue(cachedaccounts_create_location, "cachedaccounts.create.location", d, root, true);
			// The enum's string is written rather than its name, so DONTRESTRICT produces an empty
			// value.
			XMLFormatUtility.appendValue(cachedaccounts_create_maxSize.toString(), "cachedaccounts.create.maxSize", d, root, false);
			XMLFormatUtility.appendValue(cachedaccounts_create_maxSize_fixedSize, "cachedaccounts.create.maxSize.fixedSize", d, root, true);
			XMLFormatUtility.appendValue(cachedaccounts_create_maxSize_percentOfNetworkHome, "cachedaccounts.create.maxSize.percentOfNetworkHome", d, root, true);
			XMLFormatUtility.appendValue(cachedaccounts_expiry_cond_successfulSync, "cachedaccounts.expiry.cond.successfulSync", d, root, false);
			XMLFormatUtility.appendValue(cachedaccounts_expiry_delete_disusedSeconds, "cachedaccounts.expiry.delete.disusedSeconds", d, root, false);
			XMLFormatUtility.appendValue(com_apple_cachedaccounts_CreateAtLogin, "com.apple.cachedaccounts.CreateAtLogin", d, root, true);
			XMLFormatUtility.appendValue(com_apple_cachedaccounts_CreatePHDAtLogin, "com.apple.cachedaccounts.CreatePHDAtLogin", d, root, false);
			XMLFormatUtility.appendValue(com_apple_cachedaccounts_WarnOnCreate, "com.apple.cachedaccounts.WarnOnCreate", d, root, false);
		}

		if (energySaverEnabled) {
			// The profile numbers are written even when they still hold the -1 default.
			XMLFormatUtility.appendValue(com_apple_EnergySaver_desktop_ACPower_ProfileNumber, "com.apple.EnergySaver.desktop.ACPower-ProfileNumber", d, root);
			XMLFormatUtility.appendValue(com_apple_EnergySaver_portable_ACPower_ProfileNumber, "com.apple.EnergySaver.portable.ACPower-ProfileNumber", d, root);
			XMLFormatUtility.appendValue(com_apple_EnergySaver_portable_BatteryPower_ProfileNumber, "com.apple.EnergySaver.portable.BatteryPower-ProfileNumber", d, root);
			// The three profiles are always written once energy saver is enabled, whether or not
			// they were ever set from XML.
			com_apple_EnergySaver_desktop_ACPower.appendXML(d, root);
			com_apple_EnergySaver_portable_ACPower.appendXML(d, root);
			com_apple_EnergySaver_portable_BatteryPower.appendXML(d, root);
			// only write out the schedule if the machine will sleep/shut down or start up
			if (com_apple_EnergySaver_desktop_Schedule.isSleepOrShutdownTheComputer() || com_apple_EnergySaver_desktop_Schedule.isStartUpTheComputer())
				com_apple_EnergySaver_desktop_Schedule.appendXML(d, root);
		}

		if (loginWindowEnabled) {
			// Both keys are written from one field and always carry opposite values: if
			// DisableGuestAccount is true, EnableGuestAccount is written as false.
			XMLFormatUtility.appendValue(DisableGuestAccount, "DisableGuestAccount", d, root);
			XMLFormatUtility.appendValue(!DisableGuestAccount, "EnableGuestAccount", d, root);
		}

		if (securityPrivacyEnabled) {
			XMLFormatUtility.appendValue(DestroyFVKeyOnStandby, "DestroyFVKeyOnStandby", d, root);
			XMLFormatUtility.appendValue(dontAllowFDEDisable, "dontAllowFDEDisable", d, root);
		}

		if (restrictionsEnabled) {
			XMLFormatUtility.appendValue(safariAllowAutoFill, "safariAllowAutoFill", d, root);
		}
	}

	/**
	 * Hands the node to the base class together with this instance, so reading XML fills in the
	 * fields here.
	 */
	public void fromXML(Node root) {
		super.fromXML(root, this);
	}

	/**
	 * Matches the exact, case-sensitive section names; an unknown key or a disabled section
	 * returns false, and a null key throws a NullPointerException from key.equals.
	 */
	public boolean isEnabledFor(String key) {
		if (key.equals("Mobility") && isMobilityEnabled())
			return true;
		if (key.equals("EnergySaver") && isEnergySaverEnabled())
			return true;
		if (key.equals("LoginWindow") && isLoginWindowEnabled())
			return true;
		if (key.equals("SecurityPrivacy") && isSecurityPrivacyEnabled())
			return true;
		if (key.equals("Restrictions") && isRestrictionsEnabled())
			return true;

		return false;
	}

	public boolean isEnergySaverEnabled() {
		return energySaverEnabled;
	}

	public void enableEnergySaver() {
		energySaverEnabled = true;
	}

	public void disableEnergySaver() {
		energySaverEnabled = false;
	}

	public boolean isMobilityEnabled() {
		return mobilityEnabled;
	}

	public void enableMobility() {
		mobilityEnabled = true;
	}

	public void disableMobility() {
		mobilityEnabled = false;
	}

	public boolean isLoginWindowEnabled() {
		return loginWindowEnabled;
	}

	public void enableLoginWindow() {
		loginWindowEnabled = true;
	}

	public void disableLoginWindow() {
		loginWindowEnabled = false;
	}

	public boolean isSecurityPrivacyEnabled() {
		return securityPrivacyEnabled;
	}

	public void enableSecurityPrivacy() {
		securityPrivacyEnabled = true;
	}

	public void disableSecurityPrivacy() {
		securityPrivacyEnabled = false;
	}

	public boolean isRestrictionsEnabled() {
		return restrictionsEnabled;
	}

	public void enableRestrictions() {
		restrictionsEnabled = true;
	}

	public void disableRestrictions() {
		restrictionsEnabled = false;
	}

	/**
	 * True when at least one of the five section flags is set.
	 */
	public boolean isSettingEnabled() {
		return (isEnergySaverEnabled() || isMobilityEnabled() || isLoginWindowEnabled() || isSecurityPrivacyEnabled() || isRestrictionsEnabled());
	}

	// Mobility Getters/Setters
	public boolean isCachedaccounts_WarnOnCreate_allowNever() {
		return cachedaccounts_WarnOnCreate_allowNever;
	}

	/**
	 * Every mobility setter enables the mobility section even when it stores false, so setting a
	 * value only to clear it still causes the section to be written.
	 */
	public void setCachedaccounts_WarnOnCreate_allowNever(boolean cachedaccounts_WarnOnCreate_allowNever) {
		this.cachedaccounts_WarnOnCreate_allowNever = cachedaccounts_WarnOnCreate_allowNever;
		enableMobility();
	}

	public boolean isCachedaccounts_create_encrypt() {
		return cachedaccounts_create_encrypt;
	}

	public void setCachedaccounts_create_encrypt(boolean cachedaccounts_create_encrypt) {
		this.cachedaccounts_create_encrypt = cachedaccounts_create_encrypt;
		enableMobility();
	}

	public boolean isCachedaccounts_create_encrypt_requireMasterPassword() {
		return cachedaccounts_create_encrypt_requireMasterPassword;
	}

	public void setCachedaccounts_create_encrypt_requireMasterPassword(boolean cachedaccounts_create_encrypt_requireMasterPassword) {
		this.cachedaccounts_create_encrypt_requireMasterPassword = cachedaccounts_create_encrypt_requireMasterPassword;
		enableMobility();
	}

	public String getCachedaccounts_create_location() {
		return cachedaccounts_create_location;
	}

	public void setCachedaccounts_create_location(String cachedaccounts_create_location) {

		this.cachedaccounts_create_location = cachedaccounts_create_location;
		enableMobility();
	}

	public String getCachedaccounts_create_location_path() {
		return cachedaccounts_create_location_path;
	}

	public void setCachedaccounts_create_location_path(String cachedaccounts_create_location_path) {
		this.cachedaccounts_create_location_path = cachedaccounts_create_location_path;
		enableMobility();
	}

	public MobilityMaxSize getCachedaccounts_create_maxSize() {
		return cachedaccounts_create_maxSize;
	}

	/**
	 * Accepts null, and appendXML then fails with a NullPointerException when it calls toString on
	 * the enabled mobility section.
	 */
	public void setCachedaccounts_create_maxSize(MobilityMaxSize cachedaccounts_create_maxSize) {
		this.cachedaccounts_create_maxSize = cachedaccounts_create_maxSize;
		enableMobility();
	}

	/**
	 * Compares the input with each constant's string while ignoring case: "FIXED" selects FIXED
	 * and "percentofnetworkhome" selects PERCENT, but the constant name "PERCENT", a null or an
	 * unmatched value falls back to DONTRESTRICT.
	 */
	public void setCachedaccounts_create_maxSize(String cachedaccounts_create_maxSize) {
		for (MobilityMaxSize mms : MobilityMaxSize.values())
			if (mms.toString().equalsIgnoreCase(cachedaccounts_create_maxSize)) {
				// Delegates to the enum overload, which stores the constant and enables mobility
				// before this returns.
				setCachedaccounts_create_maxSize(mms);
				return;
			}
		setCachedaccounts_create_maxSize(MobilityMaxSize.DONTRESTRICT);
		enableMobility();
	}

	public String getCachedaccounts_create_maxSize_fixedSize() {
		return cachedaccounts_create_maxSize_fixedSize;
	}

	public void setCachedaccounts_create_maxSize_fixedSize(String cachedaccounts_create_maxSize_fixedSize) {
		this.cachedaccounts_create_maxSize_fixedSize = cachedaccounts_create_maxSize_fixedSize;
		enableMobility();
	}

	public int getCachedaccounts_create_maxSize_percentOfNetworkHome() {
		return cachedaccounts_create_maxSize_percentOfNetworkHome;
	}

	public void setCachedaccounts_create_maxSize_percentOfNetworkHome(int cachedaccounts_create_maxSize_percentOfNetworkHome) {
		this.cachedaccounts_create_maxSize_percentOfNetworkHome = cachedaccounts_create_maxSize_percentOfNetworkHome;
		enableMobility();
	}

	public boolean isCachedaccounts_expiry_cond_successfulSync() {
		return cachedaccounts_expiry_cond_successfulSync;
	}

	public void setCachedaccounts_expiry_cond_successfulSync(boolean cachedaccounts_expiry_cond_successfulSync) {
		this.cachedaccounts_expiry_cond_successfulSync = cachedaccounts_expiry_cond_successfulSync;
		enableMobility();
	}

	public int getCachedaccounts_expiry_delete_disusedSeconds() {
		return cachedaccounts_expiry_delete_disusedSeconds;
	}

	public void setCachedaccounts_expiry_delete_disusedSeconds(int cachedaccounts_expiry_delete_disusedSeconds) {
		this.cachedaccounts_expiry_delete_disusedSeconds = cachedaccounts_expiry_delete_disusedSeconds;
		enableMobility();
	}

	public boolean isCom_apple_cachedaccounts_CreateAtLogin() {
		return com_apple_cachedaccounts_CreateAtLogin;
	}

	public void setCom_apple_cachedaccounts_CreateAtLogin(boolean com_apple_cachedaccounts_CreateAtLogin) {
		this.com_apple_cachedaccounts_CreateAtLogin = com_apple_cachedaccounts_CreateAtLogin;
		enableMobility();
	}

	public boolean isCom_apple_cachedaccounts_CreatePHDAtLogin() {
		return com_apple_cachedaccounts_CreatePHDAtLogin;
	}

	public void setCom_apple_cachedaccounts_CreatePHDAtLogin(boolean com_apple_cachedaccounts_CreatePHDAtLogin) {
		this.com_apple_cachedaccounts_CreatePHDAtLogin = com_apple_cachedaccounts_CreatePHDAtLogin;
		enableMobility();
	}

	public boolean isCom_apple_cachedaccounts_WarnOnCreate() {
		return com_apple_cachedaccounts_WarnOnCreate;
	}

	public void setCom_apple_cachedaccounts_WarnOnCreate(boolean com_apple_cachedaccounts_WarnOnCreate) {
		this.com_apple_cachedaccounts_WarnOnCreate = com_apple_cachedaccounts_WarnOnCreate;
		enableMobility();
	}

	// Energy Saver Getters/Setters
	public EnergySaverProfile getCom_apple_EnergySaver_desktop_ACPower() {
		return com_apple_EnergySaver_desktop_ACPower;
	}

	/**
	 * The flag is raised before the profile is built, so the section is enabled even if building
	 * the profile from the node throws.
	 */
	public void setCom_apple_EnergySaver_desktop_ACPower(Node com_apple_EnergySaver_desktop_ACPower) {
		enableEnergySaver();
		// Builds a new profile from the node and passes the key it belongs under, replacing the
		// existing object instead of changing it.
		this.com_apple_EnergySaver_desktop_ACPower = new EnergySaverProfile(new DefaultData(com_apple_EnergySaver_desktop_ACPower), "com.apple.EnergySaver.desktop.ACPower");
	}

	public EnergySaverProfile getCom_apple_EnergySaver_portable_ACPower() {
		return com_apple_EnergySaver_portable_ACPower;
	}

	public void setCom_apple_EnergySaver_portable_ACPower(Node com_apple_EnergySaver_portable_ACPower) {
		enableEnergySaver();
		this.com_apple_EnergySaver_portable_ACPower = new EnergySaverProfile(new DefaultData(com_apple_EnergySaver_portable_ACPower), "com.apple.EnergySaver.portable.ACPower");
	}

	public EnergySaverProfile getCom_apple_EnergySaver_portable_BatteryPower() {
		return com_apple_EnergySaver_portable_BatteryPower;
	}

	public void setCom_apple_EnergySaver_portable_BatteryPower(Node com_apple_EnergySaver_portable_BatteryPower) {
		enableEnergySaver();
		this.com_apple_EnergySaver_portable_BatteryPower = new EnergySaverProfile(new DefaultData(com_apple_EnergySaver_portable_BatteryPower), "com.apple.EnergySaver.portable.BatteryPower");
	}

	public EnergySaverSchedule getCom_apple_EnergySaver_desktop_Schedule() {
		return com_apple_EnergySaver_desktop_Schedule;
	}

	/**
	 * Wraps the node in DefaultData and replaces the schedule; appendXML writes it only if it
	 * turns out to sleep, shut down or start up the computer.
	 */
	public void setCom_apple_EnergySaver_desktop_Schedule(Node com_apple_EnergySaver_desktop_Schedule) {
		enableEnergySaver();
		this.com_apple_EnergySaver_desktop_Schedule = new EnergySaverSchedule(new DefaultData(com_apple_EnergySaver_desktop_Schedule));
	}

	public int getCom_apple_EnergySaver_desktop_ACPower_ProfileNumber() {
		return com_apple_EnergySaver_desktop_ACPower_ProfileNumber;
	}

	/**
	 * Enables energy saver before storing, so even storing -1 causes the section to be written.
	 */
	public void setCom_apple_EnergySaver_desktop_ACPower_ProfileNumber(int com_apple_EnergySaver_desktop_ACPower_ProfileNumber) {
		enableEnergySaver();
		this.com_apple_EnergySaver_desktop_ACPower_ProfileNumber = com_apple_EnergySaver_desktop_ACPower_ProfileNumber;
	}

	public int getCom_apple_EnergySaver_portable_ACPower_ProfileNumber() {
		return com_apple_EnergySaver_portable_ACPower_ProfileNumber;
	}

	public void setCom_apple_EnergySaver_portable_ACPower_ProfileNumber(int com_apple_EnergySaver_portable_ACPower_ProfileNumber) {
		enableEnergySaver();
		this.com_apple_EnergySaver_portable_ACPower_ProfileNumber = com_apple_EnergySaver_portable_ACPower_ProfileNumber;
	}

	public int getCom_apple_EnergySaver_portable_BatteryPower_ProfileNumber() {
		return com_apple_EnergySaver_portable_BatteryPower_ProfileNumber;
	}

	public void setCom_apple_EnergySaver_portable_BatteryPower_ProfileNumber(int com_apple_EnergySaver_portable_BatteryPower_ProfileNumber) {
		enableEnergySaver();
		this.com_apple_EnergySaver_portable_BatteryPower_ProfileNumber = com_apple_EnergySaver_portable_BatteryPower_ProfileNumber;
	}

	// Login Window Getters/Setters
	public boolean isDisableGuestAccount() {
		return DisableGuestAccount;
	}

	/**
	 * Clearing or setting the guest flag enables the login window section, which then writes both
	 * guest keys.
	 */
	public void setDisableGuestAccount(boolean disableGuestAccount) {
		DisableGuestAccount = disableGuestAccount;
		enableLoginWindow();
	}

	/**
	 * Derived from the same field as isDisableGuestAccount, so the two getters always return
	 * opposite values.
	 */
	public boolean isEnableGuestAccount() {
		return !DisableGuestAccount;
	}

	/**
	 * Stores the negation, so setEnableGuestAccount(true) leaves DisableGuestAccount false.
	 */
	public void setEnableGuestAccount(boolean enableGuestAccount) {
		DisableGuestAccount = !enableGuestAccount;
		enableLoginWindow();
	}

	// Security & Privacy Getters/Setters
	public boolean isDestroyFVKeyOnStandby() {
		return DestroyFVKeyOnStandby;
	}

	/**
	 * Both security setters enable the section, so appendXML then writes both of its keys,
	 * including the one that was not set.
	 */
	public void setDestroyFVKeyOnStandby(boolean destroyFVKeyOnStandby) {
		DestroyFVKeyOnStandby = destroyFVKeyOnStandby;
		enableSecurityPrivacy();
	}

	public boolean isDontAllowFDEDisable() {
		return dontAllowFDEDisable;
	}

	public void setDontAllowFDEDisable(boolean dontAllowFDEDisable) {
		this.dontAllowFDEDisable = dontAllowFDEDisable;
		enableSecurityPrivacy();
	}

	// Restrictions
	public boolean isSafariAllowAutoFill() {
		return safariAllowAutoFill;
	}

	/**
	 * Enables the restrictions section, whose only key is this one.
	 */
	public void setSafariAllowAutoFill(boolean safariAllowAutoFill) {
		this.safariAllowAutoFill = safariAllowAutoFill;
		enableRestrictions();
	}

	/**
	 * Enables mobility here whether or not it is enabled on m, and copies each field directly, so
	 * the source's flag is never consulted.
	 */
	public void copyMobility(MCX m) {
		mobilityEnabled = true;
		// The enum and the String fields are immutable, so sharing them with m cannot leak later
		// changes between the two instances.
		cachedaccounts_create_maxSize = m.cachedaccounts_create_maxSize;
		cachedaccounts_WarnOnCreate_allowNever = m.cachedaccounts_WarnOnCreate_allowNever;
		cachedaccounts_create_encrypt = m.cachedaccounts_create_encrypt;
		cachedaccounts_create_encrypt_requireMasterPassword = m.cachedaccounts_create_encrypt_requireMasterPassword;
		cachedaccounts_create_location = m.cachedaccounts_create_location;
		cachedaccounts_create_location_path = m.cachedaccounts_create_location_path;
		cachedaccounts_create_maxSize_fixedSize = m.cachedaccounts_create_maxSize_fixedSize;
		cachedaccounts_create_maxSize_percentOfNetworkHome = m.cachedaccounts_create_maxSize_percentOfNetworkHome;
		cachedaccounts_expiry_cond_successfulSync = m.cachedaccounts_expiry_cond_successfulSync;
		cachedaccounts_expiry_delete_disusedSeconds = m.cachedaccounts_expiry_delete_disusedSeconds;
		com_apple_cachedaccounts_CreateAtLogin = m.com_apple_cachedaccounts_CreateAtLogin;
		com_apple_cachedaccounts_CreatePHDAtLogin = m.com_apple_cachedaccounts_CreatePHDAtLogin;
		com_apple_cachedaccounts_WarnOnCreate = m.com_apple_cachedaccounts_WarnOnCreate;
	}

	/**
	 * The profile and schedule assignments copy references, so both instances share those objects
	 * and a change made through one instance's getter shows up in the other's output.
	 */
	public void copyEnergySaver(MCX m) {
		energySaverEnabled = true;
		com_apple_EnergySaver_desktop_ACPower = m.com_apple_EnergySaver_desktop_ACPower;
		com_apple_EnergySaver_portable_ACPower = m.com_apple_EnergySaver_portable_ACPower;
		com_apple_EnergySaver_portable_BatteryPower = m.com_apple_EnergySaver_portable_BatteryPower;
		com_apple_EnergySaver_desktop_Schedule = m.com_apple_EnergySaver_desktop_Schedule;
		// The profile numbers are primitives and are copied by value, unlike the objects above.
		com_apple_EnergySaver_desktop_ACPower_ProfileNumber = m.com_apple_EnergySaver_desktop_ACPower_ProfileNumber;
		com_apple_EnergySaver_portable_ACPower_ProfileNumber = m.com_apple_EnergySaver_portable_ACPower_ProfileNumber;
		com_apple_EnergySaver_portable_BatteryPower_ProfileNumber = m.com_apple_EnergySaver_portable_BatteryPower_ProfileNumber;
	}

	/**
	 * Copying the single guest field carries over both guest keys, since they are derived from it.
	 */
	public void copyLoginWindow(MCX m) {
		loginWindowEnabled = true;
		DisableGuestAccount = m.DisableGuestAccount;
	}

	/**
	 * Enables security and privacy here whether or not m has it enabled.
	 */
	public void copySecurityPrivacy(MCX m) {
		securityPrivacyEnabled = true;
		DestroyFVKeyOnStandby = m.DestroyFVKeyOnStandby;
		dontAllowFDEDisable = m.dontAllowFDEDisable;
	}

	/**
	 * Enables restrictions and copies its only value from m.
	 */
	public void copyRestrictions(MCX m) {
		restrictionsEnabled = true;
		safariAllowAutoFill = m.safariAllowAutoFill;
	}

	/**
	 * Returns false for every instance, whatever sections are enabled.
	 */
	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

}
