/*
 * Holds the settings of a login-window payload and writes them as keys under a DOM node. Many
 * setters also raise the withLoginWindow flag. appendXML writes the main block of login-window
 * keys only when that flag is set or the configuration metadata lists ".GlobalPreferences". Keys
 * from three other preference domains are written only when the metadata lists that domain. Both
 * constructors run setDefaults, and setDefaults leaves the flag false, so a payload that has only
 * its defaults writes none of the main block unless the metadata asks for it.
 */
package com.pelreren.jss.mdm.ipcu.payloads.loginwindow;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each key is backed by a field, and appendXML writes the fields straight into the DOM. A setter
 * either raises withLoginWindow or leaves it alone, and that choice decides whether calling it
 * makes the main block appear.
 */
public class LoginWindow extends Payload {
	/**
	 * Passed to the superclass constructor as this payload's type.
	 */
	public static final String PayloadType = "com.apple.loginwindow";

	//Values for AdminHostInfo
	public static final String HOSTNAME = "HostName";

	//method elements
	private String AdminHostInfo,
			LoginwindowText;

	/**
	 * Any of these booleans that setDefaults does not assign starts as false. appendXML still
	 * writes the false ones whenever the main block is written.
	 */
	private boolean SHOWFULLNAME,
			HideLocalUsers,
			HideMobileAccounts,
			IncludeNetworkUser,
			HideAdminUsers,
			SHOWOTHERUSERS_MANAGED,
			ShutDownDisabled,
			UseComputerNameForComputerRecordName,
			EnableExternalAccounts,
			DisableConsoleAccess,
			com_apple_login_mcx_DisableAutoLoginClient,
			AdminMayDisableMCX,
			LocalUserLoginEnabled,
			LocalUsersHaveWorkgroups,
			FlattenUserWorkgroups,
			CombineUserWorkgroups,
			AlwaysShowWorkgroupDialog;

	/**
	 * Defaults to 3. isRetriesUntilHint treats exactly 3 as the enabled state.
	 */
	private int RetriesUntilHint;
	private boolean DisableLoginItemsSuppression;

	/**
	 * Both lists are created empty by setDefaults. Entries are kept free of duplicates only when
	 * they are added through addAllowList or addDenyList.
	 */
	private List<String> AllowList, DenyList;
	/**
	 * This is the gate for the main login-window block in appendXML. Only setters raise it, and
	 * setDefaults sets it back to false.
	 */
	private boolean withLoginWindow;
	private boolean RestartDisabledWhileLoggedIn;
	private boolean ShutDownDisabledWhileLoggedIn;
	private boolean ChangePasswordDisabled;


	public LoginWindow() {
		super(PayloadType, "Login Window", "");
		setDefaults();
	}

	public LoginWindow(String description) {
		super(PayloadType, "Login Window", description);
		setDefaults();
		//explicitly set here for the default behavior
		setSHOWOTHERUSERS_MANAGED(true);
		setEnableExternalAccounts(true);
	}

	@Override
	public void setDefaults() {
		// Runs before the assignments below, so the explicit values set here take effect over
		// whatever it initializes.
		PayloadTypes.initializeStrings(this);
		// additional initialization
		AdminHostInfo = "";
		RetriesUntilHint = 3;
		// Fields are set either through setters that leave withLoginWindow alone or by direct
		// assignment. Calling setLocalUserLoginEnabled here, for example, would raise the flag and
		// force the main block onto every default payload.
		setEnableExternalAccounts(true);
		setSHOWOTHERUSERS_MANAGED(true);
		setShutDownDisabled(true);
		AllowList = new ArrayList<String>();
		DenyList = new ArrayList<String>();
		withLoginWindow = false;
		DisableLoginItemsSuppression = false;
		LocalUserLoginEnabled = true;
		CombineUserWorkgroups = true;
		RestartDisabledWhileLoggedIn = false;
		ShutDownDisabledWhileLoggedIn = false;
		LoginwindowText = "";
	}

	@Override
	public void appendXML(Document doc, Node parent,
						  AppleMDMCapable device, Configuration configuration) {
		// The superclass's parent-level content is appended first, before any of this payload's
		// own keys.
		super.appendXMLParent(doc, parent);

		//Get user configured preference payloads from the configuration metadata.
		JAMFProfileMetadata metadata = null;
		// A null configuration leaves metadata null, which makes all four domain flags false.
		// Output then depends only on isWithLoginWindow.
		if (configuration != null) {
			metadata = configuration.getMetadata(false);
		}

		//Check if user selected preference payloads from the metadata.
		boolean userPickedFinder = (metadata != null && metadata.getUserConfiguredPayloads().contains("com.apple.finder"));
		boolean userPickedLoginItems = (metadata != null && metadata.getUserConfiguredPayloads().contains("com.apple.loginitems.managed"));
		// The whole main login-window block below is gated by whether ".GlobalPreferences" is in
		// the configured payload list.
		boolean userPickedLoginWindow = (metadata != null && metadata.getUserConfiguredPayloads().contains(".GlobalPreferences"));
		boolean userSecurityAndPrivacy = (metadata != null && metadata.getUserConfiguredPayloads().contains("com.apple.SubmitDiagInfo"));

		//Append keys from a preference domain only if the user configured that payload.
		if (userPickedLoginItems) {
			// This key is written only for the login items domain, and its setter never raises
			// withLoginWindow.
			XMLFormatUtility.appendValue(Boolean.valueOf(DisableLoginItemsSuppression), "DisableLoginItemsSuppression", doc, parent);
		}
		if (userSecurityAndPrivacy) {
			XMLFormatUtility.appendValue(ChangePasswordDisabled, "ChangePasswordDisabled", doc, parent, true);
		}
		// The two while-logged-in keys are tied to the "com.apple.finder" domain, not to the main
		// login-window block.
		if (userPickedFinder) {
			XMLFormatUtility.appendValue(Boolean.valueOf(RestartDisabledWhileLoggedIn), "RestartDisabledWhileLoggedIn", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(ShutDownDisabledWhileLoggedIn), "ShutDownDisabledWhileLoggedIn", doc, parent);
		}

		//Login window keys are appended only if the user picked that payload or a login window setting was set

		if (userPickedLoginWindow || isWithLoginWindow()) {
			// Reached when either gate holds. Every key below is then written with its current
			// value, including defaults such as RetriesUntilHint 3.
			XMLFormatUtility.appendValue(AdminHostInfo, "AdminHostInfo", doc, parent, true);
			XMLFormatUtility.appendValue(LoginwindowText, "LoginwindowText", doc, parent, true);
			XMLFormatUtility.appendValue(Boolean.valueOf(SHOWFULLNAME), "SHOWFULLNAME", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(HideLocalUsers), "HideLocalUsers", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(HideMobileAccounts), "HideMobileAccounts", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(IncludeNetworkUser), "IncludeNetworkUser", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(HideAdminUsers), "HideAdminUsers", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(SHOWOTHERUSERS_MANAGED), "SHOWOTHERUSERS_MANAGED", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(ShutDownDisabled), "ShutDownDisabled", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(UseComputerNameForComputerRecordName), "UseComputerNameForComputerRecordName", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(EnableExternalAccounts), "EnableExternalAccounts", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(DisableConsoleAccess), "DisableConsoleAccess", doc, parent);
			// Unlike the other booleans, this key is left out entirely when it is false, rather
			// than written with a false value.
			if (com_apple_login_mcx_DisableAutoLoginClient) {
				XMLFormatUtility.appendValue(Boolean.valueOf(com_apple_login_mcx_DisableAutoLoginClient), "com.apple.login.mcx.DisableAutoLoginClient", doc, parent);
			}
			XMLFormatUtility.appendValue(Boolean.valueOf(AdminMayDisableMCX), "AdminMayDisableMCX", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(LocalUserLoginEnabled), "LocalUserLoginEnabled", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(LocalUsersHaveWorkgroups), "LocalUsersHaveWorkgroups", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(FlattenUserWorkgroups), "FlattenUserWorkgroups", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(CombineUserWorkgroups), "CombineUserWorkgroups", doc, parent);
			XMLFormatUtility.appendValue(Boolean.valueOf(AlwaysShowWorkgroupDialog), "AlwaysShowWorkgroupDialog", doc, parent);
			// Written as an integer: 3 by default, or 0 after setRetriesUntilHint(false).
			XMLFormatUtility.appendValue(Integer.valueOf(RetriesUntilHint), "RetriesUntilHint", doc, parent);
			XMLFormatUtility.appendValue(AllowList, "AllowList", doc, parent);
			XMLFormatUtility.appendValue(DenyList, "DenyList", doc, parent);
		}
	}

	@Override
	public void fromXML(Node parent) {
		// Reading is delegated to the superclass, with this instance passed as the object to
		// populate.
		super.fromXML(parent, this);
	}

	//Standard getters and setters for method elements

	public String getLoginwindowText() {
		return LoginwindowText;
	}

	public void setLoginwindowText(String loginwindowText) {
		// Null or blank text is still stored but does not raise the flag. For example, "  " is
		// saved while withLoginWindow stays as it was; a blank value never lowers the flag either.
		if (StringUtils.isNotBlank(loginwindowText)) {
			setWithLoginWindow(true);
		}
		LoginwindowText = loginwindowText;
	}

	public boolean isSHOWFULLNAME() {
		return SHOWFULLNAME;
	}

	public void setSHOWFULLNAME(boolean sHOWFULLNAME) {
		// The flag is raised whatever the value, so setSHOWFULLNAME(false) still makes appendXML
		// write the whole main block. The setters below that call setWithLoginWindow(true) behave
		// the same way.
		this.setWithLoginWindow(true);
		SHOWFULLNAME = sHOWFULLNAME;
	}

	public boolean isHideLocalUsers() {
		return HideLocalUsers;
	}

	public void setHideLocalUsers(boolean hideLocalUsers) {
		this.setWithLoginWindow(true);
		HideLocalUsers = hideLocalUsers;
	}

	public boolean isHideMobileAccounts() {
		return HideMobileAccounts;
	}

	public void setHideMobileAccounts(boolean hideMobileAccounts) {
		this.setWithLoginWindow(true);
		HideMobileAccounts = hideMobileAccounts;
	}

	public boolean isIncludeNetworkUser() {
		return IncludeNetworkUser;
	}

	public void setIncludeNetworkUser(boolean includeNetworkUser) {
		this.setWithLoginWindow(true);
		IncludeNetworkUser = includeNetworkUser;
	}

	public boolean isHideAdminUsers() {
		return HideAdminUsers;
	}

	public void setHideAdminUsers(boolean hideAdminUsers) {
		this.setWithLoginWindow(true);
		HideAdminUsers = hideAdminUsers;
	}

	public boolean isSHOWOTHERUSERS_MANAGED() {
		return SHOWOTHERUSERS_MANAGED;
	}

	public void setSHOWOTHERUSERS_MANAGED(boolean sHOWOTHERUSERS_MANAGED) {
		//does not set withLoginWindow
		SHOWOTHERUSERS_MANAGED = sHOWOTHERUSERS_MANAGED;
	}

	public boolean isShutDownDisabled() {
		return ShutDownDisabled;
	}

	public void setShutDownDisabled(boolean shutDownDisabled) {
		//does not set withLoginWindow
		ShutDownDisabled = shutDownDisabled;
	}

	public String getAdminHostInfo() {
		return AdminHostInfo;
	}

	public boolean isAdminHostInfo() {
		// True only for the exact string "HostName". An empty string, which is what setDefaults
		// and clearAdminHostInfo leave, gives false.
		return this.AdminHostInfo != null && HOSTNAME.equals(this.AdminHostInfo);
	}

	/**
	 * Sets the value to HOSTNAME. None of the AdminHostInfo setters, nor clearAdminHostInfo, touch
	 * withLoginWindow.
	 */
	public void setAdminHostInfo() {
		this.AdminHostInfo = HOSTNAME;
	}

	public void setAdminHostInfo(String adminHostInfo) {
		AdminHostInfo = adminHostInfo;
	}

	public void clearAdminHostInfo() {
		this.AdminHostInfo = "";
	}


	public boolean isUseComputerNameForComputerRecordName() {
		return UseComputerNameForComputerRecordName;
	}

	public void setUseComputerNameForComputerRecordName(boolean useComputerNameForComputerRecordName) {
		this.setWithLoginWindow(true);
		UseComputerNameForComputerRecordName = useComputerNameForComputerRecordName;
	}

	public boolean isEnableExternalAccounts() {
		return EnableExternalAccounts;
	}

	public void setEnableExternalAccounts(boolean enableExternalAccounts) {
		//does not set withLoginWindow
		EnableExternalAccounts = enableExternalAccounts;
	}

	public boolean isDisableConsoleAccess() {
		return DisableConsoleAccess;
	}

	public void setDisableConsoleAccess(boolean disableConsoleAccess) {
		this.setWithLoginWindow(true);
		DisableConsoleAccess = disableConsoleAccess;
	}

	public boolean isCom_apple_login_mcx_DisableAutoLoginClient() {
		return com_apple_login_mcx_DisableAutoLoginClient;
	}

	public void setCom_apple_login_mcx_DisableAutoLoginClient(
			boolean com_apple_login_mcx_DisableAutoLoginClient) {
		this.setWithLoginWindow(true);
		this.com_apple_login_mcx_DisableAutoLoginClient = com_apple_login_mcx_DisableAutoLoginClient;
	}

	public boolean isAdminMayDisableMCX() {
		return AdminMayDisableMCX;
	}

	public void setAdminMayDisableMCX(boolean adminMayDisableMCX) {
		this.setWithLoginWindow(true);
		AdminMayDisableMCX = adminMayDisableMCX;
	}

	public boolean isLocalUserLoginEnabled() {
		return LocalUserLoginEnabled;
	}

	public void setLocalUserLoginEnabled(boolean localUserLoginEnabled) {
		this.setWithLoginWindow(true);
		LocalUserLoginEnabled = localUserLoginEnabled;
	}

	public boolean isLocalUsersHaveWorkgroups() {
		return LocalUsersHaveWorkgroups;
	}

	public void setLocalUsersHaveWorkgroups(boolean localUsersHaveWorkgroups) {
		this.setWithLoginWindow(true);
		LocalUsersHaveWorkgroups = localUsersHaveWorkgroups;
	}

	public boolean isFlattenUserWorkgroups() {
		return FlattenUserWorkgroups;
	}

	public void setFlattenUserWorkgroups(boolean flattenUserWorkgroups) {
		this.setWithLoginWindow(true);
		FlattenUserWorkgroups = flattenUserWorkgroups;
	}

	public boolean isCombineUserWorkgroups() {
		return CombineUserWorkgroups;
	}

	public void setCombineUserWorkgroups(boolean combineUserWorkgroups) {
		this.setWithLoginWindow(true);
		CombineUserWorkgroups = combineUserWorkgroups;
	}

	public boolean isAlwaysShowWorkgroupDialog() {
		return AlwaysShowWorkgroupDialog;
	}

	public void setAlwaysShowWorkgroupDialog(boolean alwaysShowWorkgroupDialog) {
		this.setWithLoginWindow(true);
		AlwaysShowWorkgroupDialog = alwaysShowWorkgroupDialog;
	}

	public int getRetriesUntilHint() {
		return RetriesUntilHint;
	}

	public boolean isRetriesUntilHint() {
		// Only the value 3 counts. A stored 5, for example, returns false even though it is a
		// positive retry count.
		return this.RetriesUntilHint == 3;
	}

	public void setRetriesUntilHint(int retriesUntilHint) {
		this.setWithLoginWindow(true);
		RetriesUntilHint = retriesUntilHint;
	}

	public void setRetriesUntilHint(boolean setRetries) {
		this.setWithLoginWindow(true);
		// The boolean form maps true to 3 and false to 0, matching what isRetriesUntilHint tests
		// for.
		RetriesUntilHint = setRetries ? 3 : 0;
	}

	public List<String> getAllowList() {
		return AllowList;
	}

	public void addAllowList(String uuid) {
		// The flag is raised even when uuid is already present and nothing gets added.
		this.setWithLoginWindow(true);
		// contains compares with equals, so a second "abc" is skipped. The stored entry is a new
		// String with the same characters.
		if (!AllowList.contains(uuid)) {
			AllowList.add(new String(uuid));
		}
	}

	public void removeAllowList(String uuid) {
		this.setWithLoginWindow(true);
		// Removes the first equal entry. If there is no match, the list is unchanged, but the flag
		// has already been raised.
		AllowList.remove(uuid);
	}

	/**
	 * Reads every element child's text, skipping whitespace text nodes between elements, and appends
	 * to the existing list rather than replacing it.
	 */
	public void setAllowList(Node n) {
		this.setWithLoginWindow(true);
		NodeList nl = n.getChildNodes();
		int i = 0;
		Node childNode = nl.item(i);
		// NodeList.item returns null once i reaches the list length, and that null ends the loop.
		while (childNode != null) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
				this.addAllowList(childNode.getTextContent());
			i++;
			childNode = nl.item(i);
		}
	}

	public void setAllowList(List<String> allowList) {
		this.setWithLoginWindow(true);
		// The caller's list reference is stored, so later addAllowList or removeAllowList calls
		// change that same list object.
		AllowList = allowList;
	}

	public List<String> getDenyList() {
		return DenyList;
	}

	public void addDenyList(String uuid) {
		this.setWithLoginWindow(true);
		// Uses the same duplicate check and String copy as addAllowList.
		if (!DenyList.contains(uuid)) {
			DenyList.add(new String(uuid));
		}
	}

	public void removeDenyList(String uuid) {
		this.setWithLoginWindow(true);
		DenyList.remove(uuid);
	}

	/**
	 * Mirrors setAllowList(Node): it reads element children's text, skips other node types, and
	 * appends without clearing the list.
	 */
	public void setDenyList(Node n) {
		this.setWithLoginWindow(true);
		NodeList nl = n.getChildNodes();
		int i = 0;
		Node childNode = nl.item(i);
		while (childNode != null) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
				this.addDenyList(childNode.getTextContent());
			i++;
			childNode = nl.item(i);
		}
	}

	public void setDenyList(List<String> denyList) {
		this.setWithLoginWindow(true);
		// Stores the caller's reference, just as setAllowList(List) does.
		DenyList = denyList;
	}

	public boolean isDisableLoginItemsSuppression() {
		return DisableLoginItemsSuppression;
	}

	public void setDisableLoginItemsSuppression(boolean disableLoginItemsSuppression) {
		// Does not raise withLoginWindow. The key is emitted only when the login items domain is
		// configured.
		DisableLoginItemsSuppression = disableLoginItemsSuppression;
	}


	public boolean isRestartDisabledWhileLoggedIn() {
		return RestartDisabledWhileLoggedIn;
	}
	/**
	 * Does not raise withLoginWindow. This key and its shutdown counterpart are emitted only under
	 * the "com.apple.finder" domain.
	 */
	public void setRestartDisabledWhileLoggedIn(boolean restartDisabledWhileLoggedIn) {
		RestartDisabledWhileLoggedIn = restartDisabledWhileLoggedIn;
	}
	public boolean isShutDownDisabledWhileLoggedIn() {
		return ShutDownDisabledWhileLoggedIn;
	}
	public void setShutDownDisabledWhileLoggedIn(boolean shutDownDisabledWhileLoggedIn) {
		ShutDownDisabledWhileLoggedIn = shutDownDisabledWhileLoggedIn;
	}

	public boolean isChangePasswordDisabled() {
		return ChangePasswordDisabled;
	}
	/**
	 * Does not raise withLoginWindow. The key is emitted only when "com.apple.SubmitDiagInfo" is
	 * configured.
	 */
	public void setChangePasswordDisabled(boolean changePasswordDisabled) {
		ChangePasswordDisabled = changePasswordDisabled;
	}


	public boolean isWithLoginWindow() {
		return withLoginWindow;
	}

	/**
	 * Passing false hides the main block until the next setter that raises the flag is called.
	 */
	public void setWithLoginWindow(boolean withLoginWindow) {
		this.withLoginWindow = withLoginWindow;
	}
}
