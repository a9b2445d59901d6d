/*
 * Holds the state of one device enrollment session and decides what the enrolling user may do. The
 * constructor captures the request's country code. parseInvitation, if used, must run before
 * isValid, because isValid reads the flags and user it sets. isValid then authenticates the user
 * through Apple Connect, SSO or form credentials and fills the ownership flags and the two site
 * lists. isSiteDetermined and getAvailableSites then pick the site, and checkEnrollmentState
 * re-reads the stored invitation to update the managed and failed flags.
 */
package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.appleconnect.AppleConnectHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfileMessaging;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentAccessGroup;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationStatus;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class EnrollmentProcessHelper
{
	private static final Logger jamfLog = Logger.getLogger(EnrollmentProcessHelper.class);

	/**
	 * UNKNOWN is the starting value; only CORPORATE_OWNED selects the corporate site list, and
	 * both other values take the personal path in isSiteDetermined and getAvailableSites.
	 */
	public enum DeviceOwnership
	{
		UNKNOWN, PERSONALLY_OWNED, CORPORATE_OWNED;
	}

	/**
	 * Field initializers run before this body, so the "en" default is always replaced by the
	 * lowercased country of the request locale, which later selects the localized BYO profile
	 * messaging.
	 */
	public EnrollmentProcessHelper(HttpServletRequest request)
	{
		this.countryCode = LocalizationUtils.getLocale(request).getCountry().toLowerCase();
	}

	private String invitation = null;
	private ComputerInvitation computerInvitation = null;
	private MobileDeviceInvitation mobileDeviceInvitation = null;
	private Account user = null;
	private DeviceType deviceType = null;
	private String countryCode = "en";
	/**
	 * When true, isValid accepts the session without any credentials; only parseInvitation sets
	 * it, from a valid invitation that needs no login.
	 */
	private boolean invitationWithoutLogin = false;
	/**
	 * These three raw flags are filled by parseInvitation and isValid; the is…Allowed getters also
	 * check global enrollment settings and the device type.
	 */
	private boolean personallyOwnedEnrollmentAllowed = false;
	private boolean corporateOwnedEnrollmentAllowed = false;
	private boolean eulaRequiredForUser = true;
	/**
	 * Entries with ID -1 are the no-site choice; the personal list is filtered by BYO profile on
	 * every read, while the corporate list is used as stored.
	 */
	private final List<Site> availableSitesForPersonal = new ArrayList<Site>();
	private final List<Site> availableSitesForCorporate = new ArrayList<Site>();
	private DeviceOwnership ownership = DeviceOwnership.UNKNOWN;
	private EnrollmentProcessText enrollmentProcessText = null;
	/**
	 * Reset at the start of every isValid call and set only when both username and password
	 * parameters are present.
	 */
	private boolean credentialsPassed = false;
	/**
	 * Stays -1 until a caller sets it or isSiteDetermined finds exactly one candidate.
	 */
	private int siteID = -1;
	private String assignToUsername = "";
	private boolean promptedForSiteAndUsername = false;
	private boolean eulaAccepted = false;
	private boolean caCertificateInstalled = false;
	private boolean androidAppDelivered = false;
	private boolean managementPayloadDelivered = false;
	private boolean deviceManaged = false;
	private boolean failed = false;
	/**
	 * Set only by parseInvitation and never cleared, so later isValid calls route any
	 * authenticated account through processEnrollmentInvitation.
	 */
	private boolean validInvitationPassed = false;

	public String getInvitation()
	{
		return invitation;
	}

	public void setInvitation(String invitation)
	{
		this.invitation = invitation;
	}

	public ComputerInvitation getComputerInvitation()
	{
		return computerInvitation;
	}

	public void setComputerInvitation(ComputerInvitation computerInvitation)
	{
		this.computerInvitation = computerInvitation;
	}

	public MobileDeviceInvitation getMobileDeviceInvitation()
	{
		return mobileDeviceInvitation;
	}

	public void setMobileDeviceInvitation(MobileDeviceInvitation mobileDeviceInvitation)
	{
		this.mobileDeviceInvitation = mobileDeviceInvitation;
	}

	public Account getUser()
	{
		return user;
	}

	public void setUser(Account user)
	{
		this.user = user;
	}

	public DeviceOwnership getOwnership()
	{
		return ownership;
	}

	public void setOwnership(DeviceOwnership ownership)
	{
		this.ownership = ownership;
	}

	public boolean isEulaAccepted()
	{
		return eulaAccepted;
	}

	public void setEulaAccepted(boolean eulaAccepted)
	{
		this.eulaAccepted = eulaAccepted;
	}

	/**
	 * Replaces the corporate list with allSites but keeps a no-site entry at the front if one was
	 * there. For example, [NO_SITE, A] with allSites [A, B] becomes [NO_SITE, A, B].
	 */
	public void addAllSitesForCorporateDevice(List<Site> allSites)
	{
		boolean haveNone = false;
		for (Site s : availableSitesForCorporate)
		{
			if (s.getID() == -1)
			{
				haveNone = true;
				break;
			}
		}
		availableSitesForCorporate.clear();
		if (haveNone)
		{
			availableSitesForCorporate.add(Site.NO_SITE);
		}
		availableSitesForCorporate.addAll(allSites);
	}

	/**
	 * Duplicates are detected by site ID rather than object equality, so adding a different Site
	 * object whose ID is already listed does nothing.
	 */
	public void addAvailableSiteForCorporateDevice(Site s)
	{
		boolean found = false;
		for (Site site : availableSitesForCorporate)
		{
			if (s.getID() == site.getID())
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			availableSitesForCorporate.add(s);
		}
	}

	/**
	 * Same replacement as the corporate variant, applied to the personal list.
	 */
	public void addAllSitesForPersonalDevice(List<Site> allSites)
	{
		boolean haveNone = false;
		for (Site s : availableSitesForPersonal)
		{
			if (s.getID() == -1)
			{
				haveNone = true;
				break;
			}
		}
		availableSitesForPersonal.clear();
		if (haveNone)
		{
			availableSitesForPersonal.add(Site.NO_SITE);
		}
		availableSitesForPersonal.addAll(allSites);
	}

	/**
	 * Adds s only when no personal entry has the same ID.
	 */
	public void addAvailableSiteForPersonalDevice(Site s)
	{
		boolean found = false;
		for (Site site : availableSitesForPersonal)
		{
			if (s.getID() == site.getID())
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			availableSitesForPersonal.add(s);
		}
	}

	public boolean isPromptedForSiteAndUsername()
	{
		return promptedForSiteAndUsername;
	}

	public void setPromptedForSiteAndUsername(boolean promptedForSiteAndUsername)
	{
		this.promptedForSiteAndUsername = promptedForSiteAndUsername;
	}

	public boolean isCaCertificateInstalled()
	{
		return caCertificateInstalled;
	}

	public void setCaCertificateInstalled(boolean caCertificateInstalled)
	{
		this.caCertificateInstalled = caCertificateInstalled;
	}

	public boolean isManagementPayloadDelivered()
	{
		return managementPayloadDelivered;
	}

	public void setManagementPayloadDelivered(boolean managementPayloadDelivered)
	{
		this.managementPayloadDelivered = managementPayloadDelivered;
	}

	public boolean isDeviceManaged()
	{
		return deviceManaged;
	}

	public void setDeviceManaged(boolean deviceManaged)
	{
		this.deviceManaged = deviceManaged;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public void setFailed(boolean failed)
	{
		this.failed = failed;
	}

	public int getSiteID()
	{
		return siteID;
	}

	public void setSiteID(int siteID)
	{
		this.siteID = siteID;
	}

	/**
	 * Has a side effect: with exactly one candidate it stores that site's ID in siteID. An empty
	 * list also counts as determined but leaves siteID unchanged. The personal path uses the
	 * profile-filtered list, so three raw sites of which only one has an enabled BYO profile still
	 * count as determined.
	 */
	public boolean isSiteDetermined()
	{
		if (ownership == DeviceOwnership.CORPORATE_OWNED)
		{
			if (availableSitesForCorporate.isEmpty())
			{
				return true;
			}
			if (availableSitesForCorporate.size() == 1)
			{
				this.siteID = availableSitesForCorporate.get(0).getID();
				return true;
			}
		}
		else
		{
			List<EnrollmentProcessSite> sites = this.getAvailableSitesForPersonal();
			if (sites.isEmpty())
			{
				return true;
			}
			if (sites.size() == 1)
			{
				this.siteID = sites.get(0).getID();
				return true;
			}
		}
		return false;
	}

	public boolean isAndroidAppDelivered()
	{
		return androidAppDelivered;
	}

	public void setAndroidAppDelivered(boolean androidAppDelivered)
	{
		this.androidAppDelivered = androidAppDelivered;
	}

	/**
	 * Computers and any other device type always get false here, whatever the raw flag holds. The
	 * global settings and profile count are read again on every call.
	 */
	public boolean isPersonallyOwnedEnrollmentAllowed()
	{
		// Android - check user allowed, check global BYO is enabled, check we have BYO profiles configured
		final BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();
		if (deviceType == DeviceType.ANDROID && EnrollmentHelper.getEnrollment().isAndroidEnableBYOEnrollment() && byoProfileHelper.getBYOProfiles().size() > 0)
		{
			return personallyOwnedEnrollmentAllowed;
		}
		else if (deviceType == DeviceType.IOS && EnrollmentHelper.getEnrollment().isIosEnableBYOEnrollment() && byoProfileHelper.getBYOProfiles().size() > 0)
		{
			return personallyOwnedEnrollmentAllowed;
		}
		return false;

	}

	public void setPersonallyOwnedEnrollmentAllowed(boolean personallyOwnedEnrollmentAllowed)
	{
		this.personallyOwnedEnrollmentAllowed = personallyOwnedEnrollmentAllowed;
	}

	/**
	 * Only iOS and computers can enroll as corporate-owned; Android and a null device type always
	 * get false.
	 */
	public boolean isCorporateOwnedEnrollmentAllowed()
	{
		if (deviceType == DeviceType.IOS && EnrollmentHelper.getEnrollment().isIosEnableEnterpriseEnrollment())
		{
			return corporateOwnedEnrollmentAllowed;
		}
		else if (deviceType == DeviceType.COMPUTER && EnrollmentHelper.getEnrollment().isOsxEnableEnterpriseEnrollment())
		{
			return corporateOwnedEnrollmentAllowed;
		}
		return false;
	}

	public void setCorporateOwnedEnrollmentAllowed(boolean corporateOwnedEnrollmentAllowed)
	{
		this.corporateOwnedEnrollmentAllowed = corporateOwnedEnrollmentAllowed;
	}

	public boolean isEulaRequiredForUser()
	{
		return eulaRequiredForUser;
	}

	public void setEulaRequiredForUser(boolean eulaRequiredForUser)
	{
		this.eulaRequiredForUser = eulaRequiredForUser;
	}

	public boolean isInvitationWithoutLogin()
	{
		return invitationWithoutLogin;
	}

	public void setInvitationWithoutLogin(boolean invitationWithoutLogin)
	{
		this.invitationWithoutLogin = invitationWithoutLogin;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType)
	{
		jamfLog.info("Setting device type to:" + deviceType);
		this.deviceType = deviceType;
	}

	// only returns sites that have profiles enabled
	public List<EnrollmentProcessSite> getAvailableSitesForPersonal()
	{
		List<EnrollmentProcessSite> sites = new ArrayList<EnrollmentProcessSite>();
		for (Site site : availableSitesForPersonal)
		{
			BYOProfile profile = SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(site.getID());
			if (profile != null && profile.isEnabled())
			{
				EnrollmentProcessSite eps = new EnrollmentProcessSite(site);
				BYOProfileMessaging messaging = profile.getMessaging(countryCode);
				if (messaging != null)
				{
					if (!messaging.getSiteName().equals(""))
					{
						eps.setName(messaging.getSiteName());
					}
					if (deviceType == DeviceType.ANDROID)
					{
						eps.setDescription(messaging.getAndroidUserMessage());
					}
					else
					{
						eps.setDescription(messaging.getIosUserMessage());
					}
				}
				sites.add(eps);
			}
		}
		return sites;
	}

	// returns full site list if ownership is corporate, otherwise sites with personal profiles
	public List<EnrollmentProcessSite> getAvailableSites()
	{
		List<EnrollmentProcessSite> sites = new ArrayList<EnrollmentProcessSite>();
		if (this.ownership == DeviceOwnership.CORPORATE_OWNED)
		{
			for (Site s : availableSitesForCorporate)
			{
				sites.add(new EnrollmentProcessSite(s));
			}
		}
		else
		{
			sites = this.getAvailableSitesForPersonal();
		}
		return sortByDisplayName(sites);
	}

	public String getAssignToUsername()
	{
		return assignToUsername;
	}

	public void setAssignToUsername(String assignToUsername)
	{
		this.assignToUsername = assignToUsername;
	}

	/**
	 * Reassignment is possible only for corporate-owned enrollment. Enrollment-level accounts
	 * always qualify. Other accounts need the update privilege of a fresh Computer, or of a fresh
	 * mobile device object for every non-computer type, including Android and null; the new object
	 * is only a source for the privilege.
	 */
	public boolean isUserCanReassignDevice()
	{
		if (user == null)
		{
			return false;
		}
		else
		{
			if (ownership == DeviceOwnership.CORPORATE_OWNED)
			{
				if (user.getPrivilegeLevel() == Account.PrivilegeLevelType.Enrollment)
				{
					return true;
				}
				else if (deviceType == DeviceType.COMPUTER)
				{
					return user.isPrivileged(new Computer().getPrivilegeUpdate());
				}
				else
				{
					return user.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeUpdate());
				}
			}
			else
			{
				return false;
			}
		}
	}

	public boolean isCredentialsPassed()
	{
		return credentialsPassed;
	}

	public EnrollmentProcessText getEnrollmentProcessText()
	{
		return enrollmentProcessText;
	}

	public void setEnrollmentProcessText(EnrollmentProcessText enrollmentProcessText)
	{
		this.enrollmentProcessText = enrollmentProcessText;
	}

	public boolean isValidInvitationPassed()
	{
		return validInvitationPassed;
	}

	/**
	 * Mobile device invitations are tried first and computer invitations only if that fails. A
	 * valid invitation limits the session to corporate enrollment without EULA or site prompt and
	 * assigns the device to the invitation's username. When the invitation needs no login, the
	 * looked-up account is pre-authorized, so isValid returns at its first check. An unknown or
	 * invalid string leaves validInvitationPassed false.
	 */
	public void parseInvitation(String invitation)
	{
		mobileDeviceInvitation = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(invitation);

		if (mobileDeviceInvitation != null && mobileDeviceInvitation.isValid())
		{
			invitationWithoutLogin = !mobileDeviceInvitation.isLoginRequired();

			personallyOwnedEnrollmentAllowed = false;
			corporateOwnedEnrollmentAllowed = true;
			eulaRequiredForUser = false;
			this.promptedForSiteAndUsername = false;

			assignToUsername = mobileDeviceInvitation.getUsername();
			user = AccountHelper.getUserByName(assignToUsername, true);
			if (user != null && !mobileDeviceInvitation.isLoginRequired())
			{
				user.setAuthorizedToEnroll(true);
			}

			validInvitationPassed = true;
		}
		else
		{
			computerInvitation = ComputerInvitationHelper.getByInvitation(invitation);

			if (computerInvitation != null && computerInvitation.isValid())
			{
				invitationWithoutLogin = !computerInvitation.isLoginRequired();

				personallyOwnedEnrollmentAllowed = false;
				corporateOwnedEnrollmentAllowed = true;
				eulaRequiredForUser = false;
				this.promptedForSiteAndUsername = false;

				assignToUsername = computerInvitation.getUsername();
				user = AccountHelper.getUserByName(assignToUsername, true);
				if (user != null && !computerInvitation.isLoginRequired())
				{
					user.setAuthorizedToEnroll(true);
				}

				validInvitationPassed = true;
			}
		}
	}

	/**
	 * Returns early if the account is already authorized or the invitation needs no login.
	 * Otherwise it tries exactly one path, in priority order: Apple Connect, SSO, then form
	 * credentials. On failure it removes the enrollment account from the session.
	 */
	public boolean isValid(HttpServletRequest request)
	{
		this.credentialsPassed = false;
		final Enrollment enrollment = EnrollmentHelper.getEnrollment();

		if (user != null && user.isAuthorizedToEnroll())
		{
			// User has already been verified
			return true;
		}
		else if (invitationWithoutLogin)
		{
			return true;
		}
		else
		{
			if (AppleConnectHelper.isEnabled())
			{
				// Apple Connect relies on the account that login already stored in the session
				// under the enrollment login type, and grants both ownership types unless a valid
				// invitation was parsed.
				user = (Account) request.getSession().getAttribute(AccountHelper.UserLoginType.Enrollment.toString());
				if (validInvitationPassed)
				{
					processEnrollmentInvitation(user);
				}
				else
				{
					user.setAuthorizedToEnroll(true);
					this.personallyOwnedEnrollmentAllowed = true;
					this.corporateOwnedEnrollmentAllowed = true;
					this.eulaRequiredForUser = true;
					this.assignToUsername = user.getName();
				}
			}
			else if (SSOSettingsHelper.isSsoEnabledForEnrollment())
			{
				// Takes the account from the "user" session attribute and authorizes it only if it
				// holds the enroll privilege.
				processSsoEnrollment(request);
			}
			else if (request.getParameter("username") != null && request.getParameter("password") != null)
			{
				credentialsPassed = true;
				try
				{
					user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.Enrollment, false);
					// Without an invitation, accounts with the enroll privilege get both ownership
					// types and no EULA. A -1 key in their per-site privileges adds the no-site
					// entry before their other sites.
					if (user != null && !validInvitationPassed)
					{
						if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES))
						{
							user.setAuthorizedToEnroll(true);
							this.personallyOwnedEnrollmentAllowed = true;
							this.corporateOwnedEnrollmentAllowed = true;
							this.eulaRequiredForUser = false;
							if (user.getPrivilegesBySiteID().keySet().contains(-1))
							{
								availableSitesForCorporate.add(Site.NO_SITE);
								availableSitesForPersonal.add(Site.NO_SITE);
							}
							// Both lists receive the same sites, appended without the duplicate
							// check the add…Device methods perform.
							availableSitesForCorporate.addAll(user.getAvailableSites());
							availableSitesForPersonal.addAll(user.getAvailableSites());
						}
						else if (user.isDirectoryUser())
						{
							assignToUsername = user.getName();
							for (EnrollmentAccessGroup group : enrollment.getAccessGroups())
							{
								// Look for groups with AccessGroupType of ALL_LDAP_USERS
								if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS)
								{
									if (group.isEnableBYOEnrollment())
									{
										this.personallyOwnedEnrollmentAllowed = true;
										if (group.isAnySite())
										{
											this.addAllSitesForPersonalDevice(SiteHelper.getSites());
										}
										else
										{
											this.addAvailableSiteForPersonalDevice(group.getSite());
										}
									}
									if (group.isEnableEnterpriseEnrollment())
									{
										this.corporateOwnedEnrollmentAllowed = true;
										if (group.isAnySite())
										{
											this.addAllSitesForCorporateDevice(SiteHelper.getSites());
										}
										else
										{
											this.addAvailableSiteForCorporateDevice(group.getSite());
										}
									}
									if (!group.isRequireEULA())
									{
										this.eulaRequiredForUser = false;
									}
								}
								else
								{
									// for non ALL_LDAP_USERS, check group membership
									try
									{
										// A directory lookup failure for one group is logged and
										// that group skipped; the remaining groups are still
										// evaluated.
										if (LDAPLookupHelper.userIsInGroup(LDAPServerHelper.getLDAPServerByID(group.getLdapServerID()), group.getName(), user.getName()))
										{
											if (group.isEnableBYOEnrollment())
											{
												this.personallyOwnedEnrollmentAllowed = true;
												if (group.isAnySite())
												{
													this.addAllSitesForPersonalDevice(SiteHelper.getSites());
												}
												else
												{
													this.addAvailableSiteForPersonalDevice(group.getSite());
												}
											}
											if (group.isEnableEnterpriseEnrollment())
											{
												this.corporateOwnedEnrollmentAllowed = true;
												if (group.isAnySite())
												{
													this.addAllSitesForCorporateDevice(SiteHelper.getSites());
												}
												else
												{
													this.addAvailableSiteForCorporateDevice(group.getSite());
												}
											}
											if (!group.isRequireEULA())
											{
												this.eulaRequiredForUser = false;
											}
										}
									}
									catch (NamingException ne)
									{
										jamfLog.error("Exception looking up group membership: " + ne.toString());
										jamfLog.debug("Exception looking up group membership: ", ne);
									}
								}
							}

							// If they have being allowed personal or corporate enrollment, set them as authorized
							if (this.isPersonallyOwnedEnrollmentAllowed() || (this.isCorporateOwnedEnrollmentAllowed()))
							{
								user.setAuthorizedToEnroll(true);
							}
						}
					}
					else if (user != null)
					{
						processEnrollmentInvitation(user);
					}
				}
				catch (InvalidLoginParameters e)
				{
					jamfLog.debug("User could not be authenticated - " + e.getLocalizedMessage());
					jamfLog.trace("Exception", e);
				}
			}
		}

		if (user != null && user.isAuthorizedToEnroll())
		{
			return true;
		}
		else
		{
			AccountHelper.invalidateSessionAccount(request, AccountHelper.UserLoginType.Enrollment);
			return false;
		}
	}

	/**
	 * The -1 entry is placed first; all other sites are ordered by display name, ignoring case.
	 */
	public static Comparator<EnrollmentProcessSite> CompareEnrollmentProcessSite = new Comparator<EnrollmentProcessSite>()
	{
		@Override
		public int compare(EnrollmentProcessSite element1, EnrollmentProcessSite element2)
		{
			EnrollmentProcessSite u1 = element1;
			EnrollmentProcessSite u2 = element2;

			// Keep "None" always at the top of the list.
			if (u1.getID() == -1)
			{
				return -1;
			}
			if (u2.getID() == -1)
			{
				return 1;
			}

			return u1.getName().compareToIgnoreCase(u2.getName());
		}
	};

	/**
	 * Sorts the given list in place and returns the same list, not a copy.
	 */
	public static List<EnrollmentProcessSite> sortByDisplayName(List<EnrollmentProcessSite> sites)
	{
		Collections.sort(sites, CompareEnrollmentProcessSite);
		return sites;
	}

	/**
	 * Re-reads the invitation by ID, so the matching invitation field must already be set for the
	 * device type: computer for computers, mobile for all other types. A missing record or failed
	 * status sets failed, and completion sets managed. Any other status changes nothing, so
	 * callers can poll again.
	 */
	public void checkEnrollmentState()
	{
		// Check the EnrollmentState.
		if (this.getDeviceType() == DeviceType.COMPUTER)
		{
			final ComputerInvitation ci = ComputerInvitationHelper.getInvitationByID(this.getComputerInvitation().getID());
			if (ci == null)
			{
				jamfLog.debug("Null ComputerInvitation.");
				this.setFailed(true);
			}
			else
			{
				if (ci.getInvitationStatus() == ComputerInvitationStatus.ENROLLMENTCOMPLETE)
				{
					this.setDeviceManaged(true);
				}
				else if (ci.getInvitationStatus() == ComputerInvitationStatus.ENROLLMENTFAILED)
				{
					this.setFailed(true);
				}
			}
		}
		else
		{
			final MobileDeviceInvitation mdi = MobileDeviceInvitationHelper.getMobileDeviceInvitationByID(Integer.toString(this.getMobileDeviceInvitation().getID()));
			if (mdi == null)
			{
				jamfLog.debug("Null MobileDeviceInvitation.");
				this.setFailed(true);
			}
			else
			{
				if (mdi.getLastAction() == MobileDeviceInvitationLastAction.EnrollmentComplete)
				{
					this.setDeviceManaged(true);
				}
				else if (mdi.getLastAction() == MobileDeviceInvitationLastAction.EnrollmentProcessFailed)
				{
					this.setFailed(true);
				}
			}
		}
	}

	/**
	 * Authorizes the account and records its name on the stored invitation, the mobile one taking
	 * precedence, saving it with update(null). assignToUsername changes only for directory users;
	 * otherwise the invitation's username from parseInvitation remains. The invitation's target
	 * site is added to the corporate list, or the no-site entry if the site lookup returns null.
	 */
	private void processEnrollmentInvitation(Account user)
	{
		user.setAuthorizedToEnroll(true);
		if (user.isDirectoryUser())
		{
			this.assignToUsername = user.getName();
		}

		if (mobileDeviceInvitation != null)
		{
			mobileDeviceInvitation.setUsername(user.getName());
			mobileDeviceInvitation.update(null);
		}
		else if (computerInvitation != null)
		{
			computerInvitation.setInvitationUser(user.getName());
			computerInvitation.update(null);
		}

		this.personallyOwnedEnrollmentAllowed = false;
		this.corporateOwnedEnrollmentAllowed = true;
		this.eulaRequiredForUser = false;

		Site site = Site.NO_SITE;
		if (mobileDeviceInvitation != null)
		{
			Site temp = SiteHelper.getSiteByID(mobileDeviceInvitation.getEnrollIntoSiteID());
			if (temp != null)
			{
				site = temp;
			}
		}
		else if (computerInvitation != null)
		{
			Site temp = SiteHelper.getSiteByID(computerInvitation.getEnrollIntoSiteID());
			if (temp != null)
			{
				site = temp;
			}
		}
		availableSitesForCorporate.add(site);
	}

	/**
	 * Accounts without the enroll privilege are left unauthorized, so isValid's final check
	 * rejects them. Without an invitation, both ownership types are granted and the EULA is
	 * required.
	 */
	private void processSsoEnrollment(HttpServletRequest request)
	{
		user = (Account) request.getSession().getAttribute("user");

		if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES))
		{
			if (validInvitationPassed)
			{
				processEnrollmentInvitation(user);
			}
			else
			{
				this.assignToUsername = user.getName();
				user.setAuthorizedToEnroll(true);
				this.personallyOwnedEnrollmentAllowed = true;
				this.corporateOwnedEnrollmentAllowed = true;
				this.eulaRequiredForUser = true;
			}
		}
	}
}
