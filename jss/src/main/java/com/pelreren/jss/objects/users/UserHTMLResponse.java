/*
 * Serves the users pages of the console: a list of users found by a simple query, a saved search
 * UUID or a VPP content ID; a view and edit page for one user; and several AJAX endpoints. The
 * overrides share state on the instance. castObject binds targetObject to targetUser, and
 * prepareListView or prepareObjectView picks the JSP include to render.
 * readObjectChangesFromRequest copies form fields into targetUser, validates them and builds
 * siteChangeAction, which performSaveComplete then uses, so the read step must come before the
 * save callback. The AJAX handlers return available sites as JSON rows, warn before a user is
 * removed from a site holding their devices, and fetch a user's photo.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.edu.EducationStudentPhotoRepository;
import com.pelreren.jss.edu.EducationStudentPhotoRepositoryImpl;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.MenuBarButton;
import com.pelreren.jss.frontend.MenuBarButtonFactory;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserSearchHTMLResponse;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.advancedsearch.SearchResult;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;

import com.pelreren.jss.objects.users.frontendhelper.UserLicensesHelper;
import com.pelreren.jss.objects.users.roster.RosterPasscodeType;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserHTMLResponse extends HTMLResponse<User>
{
	private static Logger jamfLog = Logger.getLogger(UserHTMLResponse.class);
	/**
	 * Matches referers that contain "users.html" followed later by "o=u" or "o=c". For example
	 * ".../users.html?id=5&o=u" matches and "...?id=5&o=r" does not; prepareObjectView uses this
	 * to decide whether a browser-back action is offered.
	 */
	private static final Pattern userEditPage = Pattern.compile(".*users\\.html.*o=[uc].*");

	/**
	 * Request parameter names read by readObjectChangesFromRequest, so the edit form must submit
	 * its inputs under exactly these names.
	 */
	public static final String FIELD_USERNAME = "FIELD_USERNAME";
	public static final String FIELD_REAL_NAME = "FIELD_REAL_NAME";
	public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
	public static final String FIELD_PHONE = "FIELD_PHONE";
	public static final String FIELD_POSITION = "FIELD_POSITION";
	public static final String FIELD_SITE = "FIELD_SITE";
	public static final String FIELD_VPP_LICENSES = "FIELD_VPP_LICENSES";
	public static final String FIELD_ITUNES_ACCOUNT_INFO = "FIELD_ITUNES_ACCOUNT_INFO";
	public static final String AVAILABLE_SITES = "AVAILABLE_SITES";
	public static final String DEPENDENT_SITES = "DEPENDENT_SITES";
	public static final String ATTRIBUTE_LICENSES_HELPER = "ATTRIBUTE_LICENSES_HELPER";

	/**
	 * When present, and neither query nor uuid is given, the list view is narrowed to users
	 * assigned the VPP content with this ID.
	 */
	public static final String PARAM_USER_CONTENT_ID_FILTER = "contentId";

	/**
	 * This text serves both as the label of the alternative action button and as the userAction
	 * value tested in respondToCustomAction, so the two must stay identical.
	 */
	public static final String ACTION_RESEND = "Redo VPP Registration";

	public static final String ACTION_IMPORT = "ACTION_IMPORT";

	public static final String FIELD_ROSTER_NAME = "FIELD_ROSTER_NAME";
	public static final String FIELD_ROSTER_MANAGED_APPLE_ID = "FIELD_ROSTER_MANAGED_APPLE_ID";
	public static final String FIELD_ROSTER_PASSCODE_TYPE = "FIELD_ROSTER_PASSCODE_TYPE";

	public static final String USER_TAB_GENERAL = "USER_TAB_GENERAL";
	public static final String USER_TAB_ROSTER = "USER_TAB_ROSTER";

	public static final String ACTION_AJAX_REQUEST_PHOTO = "ACTION_AJAX_REQUEST_PHOTO";
	public static final String FIELD_GLOBAL_URL_LINK = "FIELD_GLOBAL_URL_LINK";
	public static final String FIELD_GLOBAL_URL_LINK_TEXT = "FIELD_GLOBAL_URL_LINK_TEXT";
	public static final String FIELD_PHOTO_URL = "FIELD_PHOTO_URL";
	public static final String FIELD_ENABLE_CUSTOM_PHOTO_URL = "FIELD_ENABLE_CUSTOM_PHOTO_URL";
	public static final String FIELD_CUSTOM_PHOTO_URL = "FIELD_CUSTOM_PHOTO_URL";

	/**
	 * Which of these two parameters is present selects the list view branch and also the target of
	 * createURL.
	 */
	public final static String PARAM_QUERY = "query";
	public final static String PARAM_SEARCH_UUID = "uuid";

	/**
	 * Typed alias of targetObject, set by castObject; the methods below assume it refers to the
	 * user being shown or edited.
	 */
	User targetUser;
	UserAssistant assistant = new UserAssistant();
	/**
	 * Set to true only when prepareListView returns the list include.
	 */
	boolean isUserListView = false;

	public UserHTMLResponse()
	{
		respondToURI = "users.html";
		redirectParentURI = "users.html";
		includePageObjectLandingPage = "userSearch.jsp";
		includePageListObjects = "userSearchResults.jsp";
		includePageCRUDForObject = "user.jsp";
		targetObject = new User();
		parentTabURI = "users.html";
	}

	@Override
	protected void castObject()
	{
		this.targetUser = (User) this.targetObject;
	}

	@Override
	public List<MenuBarButton> getMenuBarButtons()
	{
		List<MenuBarButton> buttons = super.getMenuBarButtons();
		// The import button is added only when the assistant grants privilege and the current
		// target object reports the user type ID.
		if (assistant.isPrivileged(user) && targetObject.getObjectID() == ObjectConstants.TYPE_USER)
		{
			buttons.add(MenuBarButtonFactory.getInstance().create(request, MenuBarButtonFactory.MenuBarAction.IMPORT));
		}
		return buttons;
	}

	@Override
	protected int prepareListView()
	{
		// Until migration has occurred, every list request is redirected to the migration page; if
		// sending fails the stack trace is printed but REDIRECT_ALREADY_SENT is still returned.
		if (!UserHelper.hasUserMigrationOccurred())
		{
			try
			{
				response.sendRedirect("userMigration.html");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return REDIRECT_ALREADY_SENT;
		}

		jamfLog.debug("Preparing list view for Users...");

		SearchResult<User> result = null;

		final String searchQuery = request.getParameter(PARAM_QUERY);

		// The branches take precedence in this order: query, then uuid, then contentId. If several
		// parameters are sent, only the first one present is used.
		if (searchQuery != null)
		{
			// The query is split on commas according to the viewing user's search method; if it
			// yields no terms, the title reads as all users.
			final List<String> searchTerms = StringUtils.getSearchTerms(searchQuery, ',', user.getUserSearchMethod());
			final List<User> matchingUsers = UserHelper.getUsersBySimpleSearch(currentSite, searchTerms, user);

			if (searchTerms.isEmpty())
			{
				pageTitle = "All Users (" + matchingUsers.size() + ")";
			}
			else
			{
				// For example, 3 matches for "smith" give '3 Users matching "smith"', while
				// exactly 1 match takes the singular form.
				if (matchingUsers.size() == 1)
				{
					pageTitle = matchingUsers.size() + " User matching \"" + searchQuery + "\"";
				}
				else
				{
					pageTitle = matchingUsers.size() + " Users matching \"" + searchQuery + "\"";
				}
			}

			List<ReconField> headings = getStandardSearchResultHeadings();

			result = new UserSearchResult(user);
			result.init(matchingUsers, pageTitle, headings);
		}
		else if (request.getParameter(PARAM_SEARCH_UUID) != null)
		{
			// The result is fetched from those stored on the viewing account by UUID; if none
			// comes back, result stays null and the code falls through to the landing page.
			result = user.getUserSearchResult(request.getParameter(PARAM_SEARCH_UUID));

		}
		else if (request.getParameter(PARAM_USER_CONTENT_ID_FILTER) != null)
		{
			String contentIdParameter = request.getParameter(PARAM_USER_CONTENT_ID_FILTER);
			// Stays -1 when the parameter is not an integer, so the license lookup below runs with
			// -1, and pageTitleForUsersFilteredByContent handles a null content.
			int contentId = -1;
			try
			{
				contentId = Integer.parseInt(contentIdParameter);
			}
			catch (NumberFormatException e)
			{
				jamfLog.error("Unable to parse contentId parameter");
			}
			VPPProgramLicense content = VPPProgramLicenseHelper.getById(contentId);
			AdvancedUserSearch advancedSearch = new AdvancedUserSearch();
			ReconField contentIdField = ReconFieldHelper.getField("Content ID", ReconFieldHelper.ReconFieldType.USER);
			// The criterion uses the raw parameter string, not the parsed int, with an "is" match
			// on the Content ID field.
			contentIdField.setCriteria(contentIdParameter);
			contentIdField.setSearchType("is");
			advancedSearch.addCriteria(contentIdField);
			advancedSearch.setDisplayFields(getStandardSearchResultHeadings());
			// The SQL text generated from the criteria is resolved to matching user IDs, which are
			// then loaded as User objects for the result.
			advancedSearch.setObjectIDs(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER)
					.lookupMemberships(advancedSearch.getSqlText()));
			List<User> usersAssignedThisPieceOfContent = UserHelper.getUsers(advancedSearch.getObjectIDs());
			pageTitle = pageTitleForUsersFilteredByContent(content, usersAssignedThisPieceOfContent.size());
			result = new UserSearchResult(user);
			result.init(usersAssignedThisPieceOfContent, pageTitle, getStandardSearchResultHeadings());
		}

		// Any branch that produced a result stores it under "userSearchResult", and the title is
		// taken back from the result.
		if (result != null)
		{
			request.setAttribute("userSearchResult", result);
			pageTitle = result.getTitle();
			isUserListView = true;
			return INCLUDE_PAGE_LIST_OBJECTS;
		}

		// With no result, the landing page is shown. Users allowed to read advanced user searches
		// get the saved searches listed under a "Name" heading, and targetObject is replaced by a
		// new advanced search so the landing page works with that type.
		if (user.isPrivileged(new AdvancedUserSearch().getPrivilegeRead()))
		{
			request.setAttribute("isPrivilegedForAdvancedSearchRead", true);
			listHeadings.add("Name");
			for (AdvancedSearch list : GenericAdvancedSearchHelper.getSearches(AdvancedSearch.AdvancedSearchType.USER))
			{
				listObjects.add(list);
			}
			pageTitle = new AdvancedUserSearch().getHumanReadableName();
			targetObject = new AdvancedUserSearch();
		}

		return INCLUDE_PAGE_OBJECT_LANDING_PAGE;
	}

	/**
	 * For example, 1 user gives '1 User is assigned "Name"' and 4 give '4 Users are assigned
	 * "Name"'. A null content gives the fixed unknown-content text whatever the count.
	 */
	private String pageTitleForUsersFilteredByContent(VPPProgramLicense content, int numberOfUsers)
	{
		final String title;
		if (content == null)
			title = "0 Users - Unknown content specified";
		else
		{
			StringBuilder titleBuilder = new StringBuilder();
			if (numberOfUsers == 1)
			{
				titleBuilder.append("1 User is ");
			}
			else
			{
				titleBuilder.append(numberOfUsers);
				titleBuilder.append(" Users are ");
			}
			titleBuilder.append("assigned \"");
			titleBuilder.append(content.getName());
			titleBuilder.append("\"");
			title = titleBuilder.toString();
		}
		return title;
	}

	/**
	 * Starts from the viewing account's default user headings and appends the five fields in the
	 * order listed.
	 */
	private List<ReconField> getStandardSearchResultHeadings()
	{
		List<ReconField> headings = user.getDefaultUserHeadings();

		List<String> fields = new ArrayList<>();
		fields.add("Computers");
		fields.add("Peripherals");
		fields.add("Mobile Devices");
		fields.add("Content Assigned");
		fields.add("VPP Codes");

		headings.addAll(ReconFieldHelper.getFields(fields, ReconFieldHelper.ReconFieldType.USER));
		return headings;
	}

	@Override
	protected int prepareObjectView()
	{
		prepareObject();
		String refererPage = request.getHeader("referer");
		// When arriving from a users create or edit page, the back-function attribute is set to
		// null; from anywhere else it is set to its own name.
		if (refererPage != null && userEditPage.matcher(refererPage).matches())
		{
			request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", null);
		}
		else
		{
			request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");
		}
		request.setAttribute(ATTRIBUTE_LICENSES_HELPER, new UserLicensesHelper(targetUser));
		// The resend button is offered only to users who may update this user and who have at
		// least one VPP account in the Associated state; the loop stops at the first such account.
		if (user.isPrivileged(targetUser.getPrivilegeUpdate()))
		{
			List<VPPUserAccount> vppUsers = VPPUserAccountHelper.getVppUserAccountsForUser(targetUser);
			if (vppUsers.size() > 0)
			{
				for (VPPUserAccount vppUser : vppUsers)
				{
					if (vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated)
					{
						request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", ACTION_RESEND);
						break;
					}
				}
			}
		}
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	private void prepareObject()
	{
		// Loads the user's details scoped to the current site and the viewing account before the
		// licenses helper is built from them.
		UserHelper.lookupUserDetails(currentSite, targetUser, user);
		request.setAttribute(ATTRIBUTE_LICENSES_HELPER, new UserLicensesHelper(targetUser));
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{
		// These five fields are always overwritten; a parameter missing from the request sets the
		// field to null.
		targetUser.setUsername(request.getParameter(FIELD_USERNAME));
		targetUser.setRealname(request.getParameter(FIELD_REAL_NAME));
		targetUser.setEmail(request.getParameter(FIELD_EMAIL_ADDRESS));
		targetUser.setPhone(request.getParameter(FIELD_PHONE));
		targetUser.setPosition(request.getParameter(FIELD_POSITION));
		// Photo settings change only with the education settings privilege. The checkbox counts as
		// on when present, and the custom URL is kept if its parameter is absent.
		if (user.isPrivileged("Update Education Settings"))
		{
			targetUser.setEnableCustomPhotoUrl(request.getParameter(FIELD_ENABLE_CUSTOM_PHOTO_URL) != null);
			if (request.getParameter(FIELD_CUSTOM_PHOTO_URL) != null)
				targetUser.setCustomPhotoUrl(request.getParameter(FIELD_CUSTOM_PHOTO_URL));
		}
		updateRosterUser(targetUser, request);
		// Only extension attributes whose identifier appears in the request are changed; the
		// others keep their values.
		for (UserExtensionAttribute ea : targetUser.getExtensionAttributes())
		{
			if (request.getParameter(ea.getIdentifier()) != null)
			{
				ea.setValueOnClient(request.getParameter(ea.getIdentifier()));
			}
		}

		// Built from targetUser after all edits are applied, and reused by performSaveComplete
		// once the save succeeds.
		siteChangeAction = new SiteChangeAction(targetUser);
		return new UserValidator(request, targetUser, userAction, siteChangeAction).validate();
	}

	/**
	 * If a roster name or Managed Apple ID is non-empty, the roster user is created when needed
	 * and updated, with a missing value stored as an empty string; otherwise the roster user is
	 * removed.
	 */
	private void updateRosterUser(User targetUser, HttpServletRequest request)
	{
		String rosterUserName = request.getParameter(FIELD_ROSTER_NAME);
		String rosterManagedAppleId = request.getParameter(FIELD_ROSTER_MANAGED_APPLE_ID);

		if (StringUtils.anyNotEmpty(rosterUserName, rosterManagedAppleId))
		{
			if (targetUser.getRosterUser() == null)
				targetUser.setRosterUser(new RosterUser());

			targetUser.getRosterUser().setName(rosterUserName == null ? "" : rosterUserName);
			targetUser.getRosterUser()
					.setManagedAppleId(rosterManagedAppleId == null ? "" : rosterManagedAppleId);
			targetUser.getRosterUser()
					.setPasscodeType(RosterPasscodeType.from(request.getParameter(FIELD_ROSTER_PASSCODE_TYPE)));
		}
		else
		{
			targetUser.setRosterUser(null);
		}
	}

	@Override
	protected int respondToCustomAction()
	{
		// Each Associated VPP account is retired through a service helper built for its own admin
		// account, and then the user's details are reloaded for the page.
		if (this.userAction.equals(ACTION_RESEND))
		{
			List<VPPUserAccount> vppUsers = VPPUserAccountHelper.getVppUserAccountsForUser(this.targetUser);
			for (VPPUserAccount vppUser : vppUsers)
			{
				if (vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated)
				{
					VppServiceHelper helper = new VppServiceHelper(VPPAdminAccountHelper.getVppAdminAccount(vppUser
							.getAdminAccountID()));
					helper.retireUser(vppUser);
				}
			}
			prepareObject();
			return INCLUDE_PAGE_CRUD_FOR_OBJECT;
		}
		return super.respondToCustomAction();
	}

	@Override
	protected int respondToMenuBarAction()
	{
		// Import redirects to the UserAssistant page. If the redirect throws, the error is logged
		// and handling falls through to the base class.
		if (MenuBarButtonFactory.MenuBarAction.IMPORT.getRequestAction().equals(menuBarAction))
		{
			try
			{
				response.sendRedirect(new UserAssistant().getRespondToURI());
				return REDIRECT_ALREADY_SENT;
			}
			catch (IOException e)
			{
				jamfLog.warn(e, e);
			}
		}
		return super.respondToMenuBarAction();
	}

	@Override
	public void performSaveComplete(boolean success)
	{
		// Site dependencies are processed only after a successful save, using the SiteChangeAction
		// prepared in readObjectChangesFromRequest.
		if (success)
		{
			targetUser.getSiteDependencies().processSiteDependencies(targetUser, siteChangeAction);
		}
	}

	@Override
	protected void createDynamicURLs()
	{
		// When neither a query nor a saved search UUID is present, the create link opens a new
		// advanced user search instead of a new user, with the same query string.
		if ((request.getParameter(PARAM_QUERY) == null) && (request.getParameter(PARAM_SEARCH_UUID) == null))
		{
			createURL = new AdvancedUserSearchHTMLResponse().getRespondToURI() + "?id=-1&o=c";
		}
		else
		{
			createURL = getRespondToURI() + "?id=-1&o=c";
		}

	}

	@Override
	public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter)
	{
		// Only AVAILABLE_SITES, matched case-insensitively, is handled; any other parameter yields
		// null.
		if (AVAILABLE_SITES.equalsIgnoreCase(requestParameter))
		{
			return new AvailableSites();
		}

		return null;
	}

	/**
	 * Reads the enclosing instance's targetObject, targetUser and user, so it sees whatever object
	 * the page has prepared.
	 */
	private class AvailableSites implements InternalAJAXResponse
	{
		@Override
		public int process() throws IOException
		{
			// SC_TEMPORARY_REDIRECT is returned both here and after the JSON rows are written.
			if (targetObject == null)
			{
				jamfLog.error("Unable to process AvailableComputers InternalAJAXResponse. Deployable Object was null.");
				return HttpServletResponse.SC_TEMPORARY_REDIRECT;
			}

			Sites availableSites = SiteHelper.getAvailableSites(user, targetUser);

			Vector<JSONArray> jsonResponse = new Vector<JSONArray>();

			for (Site site : availableSites)
			{
				appendSite(site, jsonResponse);
			}
			writeAOData(jsonResponse);

			return HttpServletResponse.SC_TEMPORARY_REDIRECT;
		}
	}

	/**
	 * Each row is [encoded UID, encoded name, Add button HTML], and the button passes the encoded
	 * UID to addObjectFromDataTable.
	 */
	private void appendSite(Site site, List<JSONArray> jsonResponse)
	{
		final JSONArray array = new JSONArray();

		array.put(HTMLEncoding.encodeHTML(site.getUID()));
		array.put(HTMLEncoding.encodeHTML(site.getName()));

		final StringBuilder inputDom = new StringBuilder();
		inputDom.append("<input type='button' class='insideTableButton'");
		inputDom.append(" value='Add'");
		inputDom.append(" onclick='javascript:addObjectFromDataTable(\"");
		inputDom.append(HTMLEncoding.encodeHTML(site.getUID()));
		inputDom.append("\")'>");

		array.put(inputDom.toString());
		jsonResponse.add(array);
	}

	@Override
	public int processAJAXRequest(HttpServletRequest req, HttpServletResponse res, Account account,
			Document xmldoc, Element root)
	{
		// All three parameters must be present, though currentUserId is only checked for presence.
		// A non-numeric userId makes Integer.parseInt throw, and a userId of -1 returns with no
		// warning.
		if (req.getParameter("uid") != null && req.getParameter("userId") != null
				&& req.getParameter("currentUserId") != null)
		{
			int userId = Integer.parseInt(req.getParameter("userId"));
			if (userId == -1)
				return 0;
			// The site ID is the text after the first underscore, so "site_12" gives "12"; without
			// an underscore, indexOf returns -1, so the whole string is used.
			Site site = SiteHelper.getSiteByID(req.getParameter("uid").substring(
					req.getParameter("uid").indexOf("_") + 1));
			// This local variable shadows the field user for the rest of the block.
			User user = UserHelper.getUserById(userId);
			UserHelper.lookupUserDetails(site, user, account);
			// Mobile devices are checked before computers. The first device belonging to the site
			// adds the warning title and info and returns; if there is none, no warning is added.
			for (MobileDevice mobileDevice : user.getMobileDevices())
			{
				if (mobileDevice.getSites().containsSite(site.getID()))
				{
					XMLUtils.addWarningToXML(xmldoc, root, "WARNING_TITLE", createWarningTitle(user, site));
					XMLUtils.addWarningToXML(xmldoc, root, "WARNING_INFO", createWarningInfo(site));
					return 0;
				}
			}
			for (Computer computer : user.getComputers())
			{
				if (computer.getSites().containsSite(site.getID()))
				{
					XMLUtils.addWarningToXML(xmldoc, root, "WARNING_TITLE", createWarningTitle(user, site));
					XMLUtils.addWarningToXML(xmldoc, root, "WARNING_INFO", createWarningInfo(site));
					return 0;
				}
			}
			return 0;
		}

		return super.processAJAXRequest(req, res, account, xmldoc, root);
	}

	private String createWarningTitle(User user, Site site)
	{
		return "Are you sure you want to remove " + user.getUsername() + " from " + site.getName() + "?";
	}

	private String createWarningInfo(Site site)
	{
		return "If you proceed, this user will no longer be assigned to the computers and mobile devices that belong to the site "
				+ site.getName() + ".";
	}

	@Override
	protected void getClone(CRUDObject o)
	{
		super.getClone(o);

		// the roster user is not carried over to the clone
		((User) o).setRosterUser(null);
	}

	/**
	 * Each enum constant's name becomes the option value and its display text the label, in
	 * declaration order.
	 */
	public static InputField.SelectOptions getPassCodeTypes()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		for (RosterPasscodeType type : RosterPasscodeType.values())
		{
			options.addOption(type.toString(), type.getDisplay());
		}
		return options;
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		if (ACTION_AJAX_REQUEST_PHOTO.equals(ajaxAction))
		{
			// When the photos server is disabled, only an error is returned and no fetch is
			// attempted.
			if (!EduFeatureSettingsHelper.getInstance().getSettings().isEnablePhotosServer())
			{
				XMLUtils.addErrorToXML(xmldoc, root, "ERROR_TEXT", "Photos Server is not enabled");
				return 0;
			}

			EducationStudentPhotoRepositoryImpl photoRepo = new EducationStudentPhotoRepositoryImpl();
			String sslEndpoint = "";
			// The URL template is the user's custom URL if enabled, otherwise the global photos
			// server URL; either way it goes through findAndReplaceOn with true.
			if (targetUser.isEnableCustomPhotoUrl())
			{
				sslEndpoint = targetUser.findAndReplaceOn(targetUser.getCustomPhotoUrl(), true);
			}
			else
			{
				sslEndpoint = targetUser.findAndReplaceOn(EduFeatureSettingsHelper.getInstance().getSettings().getPhotosServerURL(),
						true);
			}
			// A fetch without client auth is tried first. If it succeeds, a
			// client-auth-not-enabled message is added under "base64Image" and that data is kept;
			// otherwise the fetch is retried with client auth. Either way the final data adds its
			// image and errors.
			EducationStudentPhotoRepository.ImageRetrievalData data = photoRepo.getBase64EncodedImageWithoutClientAuth(sslEndpoint);
			if (data.retrievedImageWithoutError())
				XMLUtils.addErrorToXML(xmldoc, root, "base64Image",
						EducationStudentPhotoRepositoryImpl.UIErrorMessage.CLIENT_AUTH_NOT_ENABLED.getMessage());
			else
			{
				data = photoRepo.getBase64EncodedImage(sslEndpoint);
			}

			data.addImageAndErrors(xmldoc, root);

			return 0;
		}

		// Any other AJAX action is answered with BAD_REQUEST.
		return BAD_REQUEST;

	}
}
