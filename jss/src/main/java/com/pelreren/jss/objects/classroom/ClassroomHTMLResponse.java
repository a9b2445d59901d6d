/*
 * Serves the web pages for classroom objects by overriding hooks of HTMLResponse. It builds a list
 * view whose rows come back as JSON, and an edit view that reads form fields, meeting times and
 * configuration payloads into the shared classroom field. Custom actions and AJAX calls change the
 * in-memory classroom: its id collections, meeting times and payloads. Afterwards
 * prepareObjectView publishes localized tab titles and site warnings as request attributes before
 * the CRUD page is included. Internal AJAX responses return deferred writers that emit checkbox
 * tables, narrowed to the classroom's site when it has one.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.MenuBarButton;
import com.pelreren.jss.frontend.MenuBarButtonFactory;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.app.searchableapps.SearchableAppRepoImpl;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.iosconfigurationprofile.HomeScreenLayoutAjaxResponder;
import com.pelreren.jss.objects.iosconfigurationprofile.PayloadAjaxResponder;
import com.pelreren.jss.objects.iosconfigurationprofile.RestrictionsAjaxResponder;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassroomHTMLResponse extends HTMLResponse<Classroom> {

	private static Logger jamfLog = Logger.getLogger(ClassroomHTMLResponse.class);

	// Field IDs
	public static final String FIELD_NAME = "FIELD_NAME";
	public static final String FIELD_SITE = "FIELD_SITE";
	public static final String FIELD_TYPE = "FIELD_TYPE";
	public static final String FIELD_MOBILE_DEVICE_GROUP = "FIELD_MOBILE_DEVICE_GROUP";
	public static final String FIELD_STUDENT_USER_GROUP = "FIELD_STUDENT_USER_GROUP";
	public static final String FIELD_TEACHER_USER_GROUP = "FIELD_TEACHER_USER_GROUP";

	public static final String TAB_MEETING_TIMES = "Meeting Times";
	/**
	 * Also used as a userAction value: respondToCustomAction appends a new empty meeting time when
	 * it sees this string.
	 */
	public static final String FIELD_CONFIGURE_MEETING_TIMES = "FIELD_CONFIGURE_MEETING_TIMES";
	/**
	 * Start, end and day fields are read with "_" and the meeting time's list index appended, so
	 * FIELD_MONDAY_2 is the Monday box of the third meeting time; readObjectChangesFromRequest
	 * depends on this naming.
	 */
	public static final String FIELD_START_TIME = "FIELD_START_TIME";
	public static final String FIELD_END_TIME = "FIELD_END_TIME";
	public static final String FIELD_DAYS_OF_WEEK = "FIELD_DAYS_OF_WEEK";
	public static final String FIELD_MONDAY = "FIELD_MONDAY";
	public static final String FIELD_TUESDAY = "FIELD_TUESDAY";
	public static final String FIELD_WEDNESDAY = "FIELD_WEDNESDAY";
	public static final String FIELD_THURSDAY = "FIELD_THURSDAY";
	public static final String FIELD_FRIDAY = "FIELD_FRIDAY";
	public static final String FIELD_SATURDAY = "FIELD_SATURDAY";
	public static final String FIELD_SUNDAY = "FIELD_SUNDAY";

	// Side bar IDs
	public static final String SIDE_TAB_GENERAL = "SIDE_TAB_GENERAL";
	/**
	 * Each side tab key is both the localization key and the request attribute name set in
	 * prepareLocalizations; validation errors are routed to SIDE_TAB_GENERAL or
	 * SIDE_TAB_MEETING_TIMES.
	 */
	public static final String SIDE_TAB_STUDENTS = "SIDE_TAB_STUDENTS";
	public static final String SIDE_TAB_STUDENT_GROUPS = "SIDE_TAB_STUDENT_GROUPS";
	public static final String SIDE_TAB_TEACHERS = "SIDE_TAB_TEACHERS";
	public static final String SIDE_TAB_TEACHER_GROUPS = "SIDE_TAB_TEACHER_GROUPS";
	public static final String SIDE_TAB_APPLE_TV = "SIDE_TAB_APPLE_TV";
	public static final String SIDE_TAB_MOBILE_DEVICE = "SIDE_TAB_MOBILE_DEVICE";
	public static final String SIDE_TAB_RESTRICTIONS = "SIDE_TAB_RESTRICTIONS";
	public static final String SIDE_TAB_HOMESCREEN = "SIDE_TAB_HOMESCREEN";
	public static final String SIDE_TAB_MEETING_TIMES = "SIDE_TAB_MEETING_TIMES";

	// Table IDs
	public static final String FIELD_APPLE_TV = "FIELD_APPLE_TV";
	/**
	 * Table IDs are appended to the JavaScript handler name by createCheckbox, so FIELD_APPLE_TV
	 * yields an onclick of addRemoveFIELD_APPLE_TV.
	 */
	public static final String FIELD_MOBILE_DEVICE_GROUPS = "FIELD_MOBILE_DEVICE_GROUPS";
	public static final String FIELD_STUDENTS = "FIELD_STUDENTS";
	public static final String FIELD_TEACHERSS = "FIELD_TEACHERSS";
	public static final String FIELD_TEACHER_USER_GROUPS = "FIELD_TEACHER_USER_GROUPS";
	public static final String FIELD_STUDENT_USER_GROUPS = "FIELD_STUDENT_USER_GROUPS";

	// AJAX Table Retrieval
	public static final String AJAX_REQUEST_DEVICE_GROUP = "AJAX_REQUEST_DEVICE_GROUP";
	/**
	 * respondToAJAXRequest maps each ADD/REMOVE pair to one of the classroom's id collections; the
	 * REQUEST constants are handled by generateInternalAJAXResponse instead.
	 */
	public static final String AJAX_ADD_DEVICE_GROUP = "AJAX_ADD_DEVICE_GROUP";
	public static final String AJAX_REMOVE_DEVICE_GROUP = "AJAX_REMOVE_DEVICE_GROUP";

	public static final String AJAX_REQUEST_APPLE_TV = "AJAX_REQUEST_APPLE_TV";
	public static final String AJAX_ADD_APPLE_TV = "AJAX_ADD_APPLE_TV";
	public static final String AJAX_REMOVE_APPLE_TV = "AJAX_REMOVE_APPLE_TV";

	public static final String AJAX_REQUEST_TEACHER = "AJAX_REQUEST_TEACHER";
	public static final String AJAX_ADD_TEACHER = "AJAX_ADD_TEACHER";
	public static final String AJAX_REMOVE_TEACHER = "AJAX_REMOVE_TEACHER";

	public static final String AJAX_REQUEST_TEACHER_GROUP = "AJAX_REQUEST_TEACHER_GROUP";
	public static final String AJAX_ADD_TEACHER_GROUP = "AJAX_ADD_TEACHER_GROUP";
	public static final String AJAX_REMOVE_TEACHER_GROUP = "AJAX_REMOVE_TEACHER_GROUP";

	public static final String AJAX_REQUEST_STUDENT = "AJAX_REQUEST_STUDENT";
	public static final String AJAX_ADD_STUDENT = "AJAX_ADD_STUDENT";
	public static final String AJAX_REMOVE_STUDENT = "AJAX_REMOVE_STUDENT";

	public static final String AJAX_REQUEST_STUDENT_GROUP = "AJAX_REQUEST_STUDENT_GROUP";
	public static final String AJAX_ADD_STUDENT_GROUP = "AJAX_ADD_STUDENT_GROUP";
	public static final String AJAX_REMOVE_STUDENT_GROUP = "AJAX_REMOVE_STUDENT_GROUP";

	/**
	 * The only action respondToListAJAXRequest accepts; any other list action returns BAD_REQUEST.
	 */
	public static final String AJAX_LOAD_CLASSROOMS = "AJAX_LOAD_CLASSROOMS";

	// Payload Constants
	public static final String RESTRICT_APP_USAGE_OPTIONS = "RESTRICT_APP_USAGE_OPTIONS";
	public static final String ATTR_HOMESCREEN_LAYOUT = "ATTR_HOMESCREEN_LAYOUT";

	// Menu Bar Buttons
	public static final String ACTION_IMPORT = "ACTION_IMPORT";

	// Site Management Strings
	public static final String MESSAGE_SITE_WARNING_TITLE = "MESSAGE_SITE_WARNING_TITLE";
	/**
	 * Title and body are localized format patterns whose placeholder prepareLocalizations fills
	 * with the classroom name.
	 */
	public static final String MESSAGE_SITE_WARNING_BODY = "MESSAGE_SITE_WARNING_BODY";
	/**
	 * Set to true only when a full-access user in a site-aware setup submits a site id different
	 * from the stored one.
	 */
	public static final String CLASSROOM_SITE_CHANGED = "CLASSROOM_SITE_CHANGED";

	/**
	 * Typed alias of targetObject, assigned in castObject; until that runs it is null, so every
	 * handler here relies on it having been called first.
	 */
	Classroom classroom;
	/**
	 * Used only to decide whether the current user gets the import button.
	 */
	ClassroomAssistant assistant = new ClassroomAssistant();

	// Payload AJAX
	private PayloadAjaxResponder homeScreenLayoutAjaxResponder = new HomeScreenLayoutAjaxResponder();
	/**
	 * Each responder is handed the classroom's payload of its own type, found by payload type
	 * string, when its AJAX action arrives.
	 */
	private PayloadAjaxResponder restrictionsAjaxResponder = new RestrictionsAjaxResponder();

	/**
	 * A new empty Classroom is the initial target; list and parent redirects both point at the
	 * classes page.
	 */
	public ClassroomHTMLResponse() {
		super();
		respondToURI = "classes.html";
		redirectParentURI = "classes.html";
		includePageListObjects = "classrooms.jsp";
		includePageCRUDForObject = "classroom.jsp";
		targetObject = new Classroom();
		parentTabURI = "mobileDevices.html";
	}

	@Override
	protected void castObject() {
		classroom = (Classroom) targetObject;
	}

	@Override
	public List<MenuBarButton> getMenuBarButtons() {
		// The import button is appended only for privileged users; others get the base buttons
		// unchanged. A press is handled in respondToMenuBarAction.
		List<MenuBarButton> buttons = super.getMenuBarButtons();
		if (assistant.isPrivileged(user)) {
			buttons.add(MenuBarButtonFactory.getInstance().create(request, MenuBarButtonFactory.MenuBarAction.IMPORT));
		}
		return buttons;
	}

	@Override
	protected int prepareListView() {
		// Sets no attributes; list rows are supplied separately by respondToListAJAXRequest.
		return INCLUDE_PAGE_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView() {
		// Tab titles and warnings must be attributes before the page is included, and the app
		// usage select gets the option list with blacklist removed.
		prepareLocalizations();
		request.setAttribute(RESTRICT_APP_USAGE_OPTIONS, getRestrictionAppUsageOptions());
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	/**
	 * Helper method that sets up side panels
	 */
	private void prepareLocalizations() {
		// Each title is stored under the same key it was localized from, so the page reads it by
		// tab constant.
		request.setAttribute(SIDE_TAB_GENERAL, getTabTitle(targetObject, SIDE_TAB_GENERAL, request));
		request.setAttribute(SIDE_TAB_STUDENTS, getTabTitle(targetObject, SIDE_TAB_STUDENTS, request));
		request.setAttribute(SIDE_TAB_STUDENT_GROUPS, getTabTitle(targetObject, SIDE_TAB_STUDENT_GROUPS, request));
		request.setAttribute(SIDE_TAB_TEACHERS, getTabTitle(targetObject, SIDE_TAB_TEACHERS, request));
		request.setAttribute(SIDE_TAB_TEACHER_GROUPS, getTabTitle(targetObject, SIDE_TAB_TEACHER_GROUPS, request));
		request.setAttribute(SIDE_TAB_RESTRICTIONS, getTabTitle(targetObject, SIDE_TAB_RESTRICTIONS, request));
		request.setAttribute(SIDE_TAB_HOMESCREEN, getTabTitle(targetObject, SIDE_TAB_HOMESCREEN, request));
		request.setAttribute(SIDE_TAB_APPLE_TV, getTabTitle(targetObject, SIDE_TAB_APPLE_TV, request));
		request.setAttribute(SIDE_TAB_MOBILE_DEVICE, getTabTitle(targetObject, SIDE_TAB_MOBILE_DEVICE, request));
		request.setAttribute(SIDE_TAB_MEETING_TIMES, getTabTitle(targetObject, SIDE_TAB_MEETING_TIMES, request));


		// The localized title is a format pattern: "Move %s?" with name "Bio 101" becomes "Move
		// Bio 101?". If the pattern has a specifier the name cannot fill, the exception is logged
		// and the unformatted pattern is used.
		String msg = LocalizationUtils.getField(targetObject, MESSAGE_SITE_WARNING_TITLE, request).getTitle();
		try {
			msg = String.format(msg, classroom.getName());
		} catch (IllegalFormatException e) {
			jamfLog.warn("Illegal string replacement pattern for localization key " + MESSAGE_SITE_WARNING_TITLE, e);
		}
		request.setAttribute(MESSAGE_SITE_WARNING_TITLE, msg);

		// Same pattern handling as the title, reusing msg for the body text.
		msg = LocalizationUtils.getField(targetObject, MESSAGE_SITE_WARNING_BODY, request).getTitle();
		try {
			msg = String.format(msg, classroom.getName());
		} catch (IllegalFormatException e) {
			jamfLog.warn("Illegal string replacement pattern for localization key " + MESSAGE_SITE_WARNING_BODY, e);
		}
		request.setAttribute(MESSAGE_SITE_WARNING_BODY, msg);


	}

	/**
	 * Helper method that returns the tab title for the key and object.
	 * @param object The CRUDObject to retrieve the localization from
	 * @param key The key corresponding to the tab
	 * @param request The HttpServletRequest to extract the locale from
	 * @return The title of the tab (localized if applicable)
	 */
	private static String getTabTitle(CRUDObject object, String key, HttpServletRequest request) {
		return LocalizationUtils.getTab(object, key, request).getTitle();
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		// ok collects failures instead of returning at the first one, so every field error is
		// added and all remaining changes are still read.
		boolean ok = true;
		classroom.setName(request.getParameter(FIELD_NAME));
		// nameExists is consulted only for a non-empty name; an empty name gets an empty error
		// code and a taken name gets "Duplicate".
		if (classroom.getName().equals("")) {
			ok = false;
			addErrorToRequest(FIELD_NAME, "", null, SIDE_TAB_GENERAL, null, null);
		} else if (ClassroomHelper.getInstance().nameExists(classroom)) {
			ok = false;
			addErrorToRequest(FIELD_NAME, "Duplicate", null, SIDE_TAB_GENERAL, null, null);
		}

		// The site parameter is ignored unless sites are in use and the user has full access.
		if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
			// Compared with the stored site id before setSiteForEdit applies the submitted value:
			// stored 3 with parameter "5" gives changed true, parameter "3" gives false.
			boolean changed = !Integer.toString(classroom.getSite().getID()).equals(request.getParameter(FIELD_SITE));
			classroom.setSiteForEdit(request.getParameter(FIELD_SITE));
			if (changed) {
				// Associations are corrected only on an actual site change, and the attribute
				// records that change for the response.
				ClassroomHelper.getInstance().correctSiteAssociations(classroom);
				request.setAttribute(CLASSROOM_SITE_CHANGED, true);
			}
		}

		// Indexed loop because parameter names carry the index, so the list order must match the
		// order the form was rendered in.
		for (int i=0; i < classroom.getMeetingTimes().size(); i++){
			Classroom.MeetingTime mt = classroom.getMeetingTimes().get(i);
			GregorianCalendar start = DateUtils.getGCFromRequest(request, FIELD_START_TIME + "_" + i);
			GregorianCalendar end = DateUtils.getGCFromRequest(request, FIELD_END_TIME + "_" + i);
			mt.setStartTime(start);
			mt.setEndTime(end);
			// An invalid time range is flagged on the start field and routed to the meeting times
			// tab; the day flags below are still read.
			if (!mt.meetingTimesAreValid()) {
				addErrorToRequest(FIELD_START_TIME + "_" + i, "Invalid Meeting Time", null, SIDE_TAB_MEETING_TIMES, null, null);
				ok = false;
			}
			// Browsers omit unchecked checkboxes from a submission, so a non-null parameter means
			// that day is checked.
			mt.setMonday(request.getParameter(FIELD_MONDAY + "_" + i) != null);
			mt.setTuesday(request.getParameter(FIELD_TUESDAY + "_" + i) != null);
			mt.setWednesday(request.getParameter(FIELD_WEDNESDAY + "_" + i) != null);
			mt.setThursday(request.getParameter(FIELD_THURSDAY + "_" + i) != null);
			mt.setFriday(request.getParameter(FIELD_FRIDAY + "_" + i) != null);
			mt.setSaturday(request.getParameter(FIELD_SATURDAY + "_" + i) != null);
			mt.setSunday(request.getParameter(FIELD_SUNDAY + "_" + i) != null);
		}

		// Error counts are reset first so counts from an earlier submission do not carry over.
		// Restrictions payloads are read through their user-level method, all others through the
		// generic reader with this response.
		for (Payload payload : classroom.getPayloads()) {
			payload.clearErrorCount();
			if ("com.apple.applicationaccess".equals(payload.getPayloadType())) {
				((Restrictions) payload).readUserLevelObjectChangesFromRequst(request);
			} else {
				payload.readObjectChangesFromRequest(request, this, null);
			}
		}

		return ok;
	}

	@Override
	protected int respondToCustomAction() {
		// Each branch changes the in-memory classroom only; nothing is saved here, and the method
		// ends by re-preparing the view and including the CRUD page.
		if (userAction.equals(FIELD_CONFIGURE_MEETING_TIMES)) {
			classroom.getMeetingTimes().add(new Classroom.MeetingTime());
		} else if (userAction.equals("removeMeetingTime")){
			// arrayIndex addresses the same list position as the "_" suffix on the meeting time
			// fields.
			int index = Integer.parseInt(request.getParameter("arrayIndex"));
			classroom.getMeetingTimes().remove(index);

		} else if (userAction.equals("RemovePayload")) {
			// Removal happens only when both the configuration and a payload of the requested type
			// exist; otherwise the classroom is left as is.
			String payloadType = request.getParameter("payloadType");
			Payload p = classroom.getPayloadByType(payloadType);
			Configuration c = classroom.getPayloads();
			if (c != null && p != null)
				c.removePayload(p);
			prepareObjectView();
		} else if (userAction.equals("AddHSLPage")) {
			// Passes page + 1 to addPage, so a request with page 2 calls addPage(3).
			int page = Integer.parseInt(request.getParameter("page"));
			HomeScreenLayout hsl = (HomeScreenLayout) classroom.getPayloadByType("com.apple.homescreenlayout");
			hsl.addPage(page + 1);
			prepareObjectView();
			return INCLUDE_PAGE_CRUD_FOR_OBJECT;
		} else if (userAction.equals("RemoveHSLPage")) {
			int page = Integer.parseInt(request.getParameter("page"));
			HomeScreenLayout hsl = (HomeScreenLayout) classroom.getPayloadByType("com.apple.homescreenlayout");
			hsl.removePage(page);
			prepareObjectView();
			return INCLUDE_PAGE_CRUD_FOR_OBJECT;
		} else if (userAction.equals("RenewHSL")) {
			// Makes no change; it only rebuilds the view attributes and shows the page again.
			prepareObjectView();
			return INCLUDE_PAGE_CRUD_FOR_OBJECT;
		} else {
			// Any other action is matched against the payload options: when it equals the first or
			// third element of a triple, a new iOS payload of the type in the second element is
			// added. Credentials payloads keep their default display name. Any exception is logged
			// and the page is still rendered.
			try {
				for (Triple<String, String, String> triple : getPayloadOptions()) {
					if (userAction.equals(triple.getFirst()) || userAction.equals(triple.getThird())) {
						Payload p = PayloadTypes.getInstance(triple.getSecond(), DeviceType.IOS);
						if (!triple.getSecond().equals(Credentials.PayloadType))
							p.setPayloadDisplayName(triple.getSecond());
						classroom.getPayloads().addPayload(p);
					}
				}
			} catch (Exception e) {
				jamfLog.error("Exception adding payload: ", e);
			}
		}
		prepareObjectView();
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;

	}

	@Override
	public int respondToListAJAXRequest(Document xmldoc, Element root) {
		if (ajaxAction.equals(AJAX_LOAD_CLASSROOMS)) {
			Map<Integer, DateTime> lastSyncs = new HashMap<>();
			Map<Integer, DateTime> nextSyncs = new HashMap<>();

			List<Classroom> classrooms = ClassroomHelper.getClassrooms();
			JSONArray aaData = new JSONArray();

			// Without a current site every classroom is listed; with one, the list is narrowed in
			// place before rows are built.
			if (this.currentSite != null) {
				this.currentSite.filterArrayList(classrooms);
			}

			// build map of RosterClasses by ID
			Map<Integer, RosterClass> rosterClassMap = new HashMap<>();
			for (AppleSchoolManagerInstance asm : AppleSchoolManagerInstanceHelper.getInstance().getASMInstances()) {
				for (RosterClass rc : RosterClassRepositoryImpl.getInstance().lookupRosterClassesByDepId(asm.getDeviceEnrollmentProgramInstanceId())) {
					rosterClassMap.put(rc.getId(), rc);
				}
			}

			// Rows gain a site column only under the same condition that allows site editing.
			boolean showSite = (SiteHelper.isSiteAware() && this.user.getAccessLevel() == Account.FULL_ACCESS);

			for (Classroom cls : classrooms) {
				this.listObjects.add(cls);

				JSONArray entry = new JSONArray();
				entry.put(HTMLEncoding.encodeHTML(cls.getNameForList()));
				entry.put(HTMLEncoding.encodeHTMLIgnore(cls.getHyperlink()));
				if (showSite) {
					entry.put(cls.getSite() != null ? HTMLEncoding.encodeHTML(cls.getSite().getNameForList()) : "");
				}
				// A roster class id of -1 marks a classroom not imported from a roster, shown as
				// "N/A" in the source column.
				entry.put(cls.getRosterClassId() != -1 ? "Apple School Manager" : "N/A");

				// Set last and next sync values for roster class
				RosterClass rosterClass = rosterClassMap.get(cls.getRosterClassId());
				// Sync times are cached per DEP id, so each instance is queried at most once per
				// request. containsKey is used, so a null result meaning never synced is cached
				// too instead of being fetched again.
				if (rosterClass != null) {
					if (!lastSyncs.containsKey(rosterClass.getDepId())) {
						AppleSchoolManagerInstance asmInstance = AppleSchoolManagerInstanceHelper.getInstance().getASMInstanceForDEPId(rosterClass.getDepId());
						lastSyncs.put(rosterClass.getDepId(), AppleSchoolManagerInstanceHelper.getInstance().getLastSyncForAsmInstance(asmInstance));
					}

					if (!nextSyncs.containsKey(rosterClass.getDepId())) {
						AppleSchoolManagerInstance asmInstance = AppleSchoolManagerInstanceHelper.getInstance().getASMInstanceForDEPId(rosterClass.getDepId());
						nextSyncs.put(rosterClass.getDepId(), AppleSchoolManagerInstanceHelper.getInstance().getNextSync(asmInstance));
					}

					DateTime lastSync = lastSyncs.get(rosterClass.getDepId());
					DateTime nextSync = nextSyncs.get(rosterClass.getDepId());

					// Last sync
					entry.put(lastSync == null ? "Never" : HTMLEncoding.encodeHTML(DateUtils.getDisplayDateTime(lastSync.toGregorianCalendar(), request)));
					// Next sync
					entry.put(nextSync == null ? "Never" : HTMLEncoding.encodeHTML(DateUtils.getDisplayDateTime(nextSync.toGregorianCalendar(), request)));
				} else {
					// Two placeholders keep every row the same length as rows with sync times.
					entry.put("N/A");
					entry.put("N/A");
				}

				aaData.put(entry);
			}
			return datatablesResponse(aaData);
		}

		jamfLog.debug("Unknown AJAX Request: " + ajaxAction);
		return BAD_REQUEST;
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		// add defaults to true; each matching branch sets both the direction and the id collection
		// to change.
		boolean add = true;
		Collection<Integer> collection = null;
		if (ajaxAction.equals(AJAX_ADD_APPLE_TV) || ajaxAction.equals(AJAX_REMOVE_APPLE_TV)) {
			add = ajaxAction.equals(AJAX_ADD_APPLE_TV);
			collection = classroom.getAppleTVIDs();
		} else if (ajaxAction.equals(AJAX_ADD_DEVICE_GROUP) || ajaxAction.equals(AJAX_REMOVE_DEVICE_GROUP)) {
			add = ajaxAction.equals(AJAX_ADD_DEVICE_GROUP);
			collection = classroom.getMobileDeviceGroupIds();
		} else if (ajaxAction.equals(AJAX_ADD_TEACHER) || ajaxAction.equals(AJAX_REMOVE_TEACHER)) {
			add = ajaxAction.equals(AJAX_ADD_TEACHER);
			collection = classroom.getInstructorJssUserIds();
		} else if (ajaxAction.equals(AJAX_ADD_TEACHER_GROUP) || ajaxAction.equals(AJAX_REMOVE_TEACHER_GROUP)) {
			add = ajaxAction.equals(AJAX_ADD_TEACHER_GROUP);
			collection = classroom.getInstructorJssUserGroupIds();
		} else if (ajaxAction.equals(AJAX_ADD_STUDENT_GROUP) || ajaxAction.equals(AJAX_REMOVE_STUDENT_GROUP)) {
			add = ajaxAction.equals(AJAX_ADD_STUDENT_GROUP);
			collection = classroom.getStudentJssUserGroupIds();
		} else if (ajaxAction.equals(AJAX_ADD_STUDENT) || ajaxAction.equals(AJAX_REMOVE_STUDENT)) {
			add = ajaxAction.equals(AJAX_ADD_STUDENT);
			collection = classroom.getStudentJssUserIds();
		} else if (HomeScreenLayout.AJAX_ACTIONS.contains(ajaxAction)) {
			homeScreenLayoutAjaxResponder.respond(request, ajaxAction, xmldoc, root, classroom.getPayloadByType("com.apple.homescreenlayout"));
			return 0;
		} else if (Restrictions.AJAX_ACTIONS.contains(ajaxAction)) {
			restrictionsAjaxResponder.respond(request, ajaxAction, xmldoc, root, classroom.getPayloadByType("com.apple.applicationaccess"));
			return 0;
		} else if (ajaxAction.equals("AJAX_SEARCH_APP_REPOSITORIES")) {
			SearchableAppRepoImpl.getIOSInstance().ajaxGetSearchableApps(xmldoc, root, request);
			return 0;
		}
		// collection stays null only when no branch matched the action.
		if (collection == null) {
			jamfLog.debug("Unknown AJAX Request: " + ajaxAction);
			return BAD_REQUEST;
		}
		if (add) {
			// Both branches parse the same "ids" parameter, so "4,7" adds or removes ids 4 and 7.
			collection.addAll(parseFormForIDs(request.getParameter("ids")));
		} else {
			collection.removeAll(parseFormForIDs(request.getParameter("ids")));
		}
		return 0;
	}

	@Override
	protected int respondToMenuBarAction() {
		// A failed redirect is logged and control falls through to the base handling.
		if (MenuBarButtonFactory.MenuBarAction.IMPORT.getRequestAction().equals(menuBarAction)) {
			try {
				response.sendRedirect(new ClassroomAssistant().getRespondToURI());
				return REDIRECT_ALREADY_SENT;
			} catch (IOException e) {
				jamfLog.warn(e, e);
			}
		}
		return super.respondToMenuBarAction();
	}

	@Override
	public InternalAJAXResponse generateInternalAJAXResponse(final String requestParameter) {
		// Rows are collected now but written only when the returned response is processed.
		final List<JSONArray> output = new LinkedList<>();
		if (AJAX_REQUEST_APPLE_TV.equals(requestParameter)) {
			for (AppleTV tv : siteFilter(MobileDeviceHelper.getInstance(new AppleTV()).getSimpleDevices())) {
				boolean checked = classroom.getAppleTVIDs().contains(tv.getId());
				// Read requests list only rows already selected; edit requests list every
				// candidate so it can be ticked.
				if (checked || !isReadRequest()) {
					JSONArray array = new JSONArray();
					array.put(createCheckbox(tv.getID(), checked, FIELD_APPLE_TV));
					array.put(HTMLEncoding.encodeHTML(tv.getNameForList()));
					output.add(array);
				}
			}
		} else if (AJAX_REQUEST_DEVICE_GROUP.equals(requestParameter)) {
			for (MobileDeviceGroup group : siteFilter(MobileDeviceGroupHelper.getMobileDeviceGroups(true, true))) {
				boolean checked = classroom.getMobileDeviceGroupIds().contains(group.getID());
				if (checked || !isReadRequest()) {
					JSONArray array = new JSONArray();
					array.put(createCheckbox(group.getID(), checked, FIELD_MOBILE_DEVICE_GROUPS));
					array.put(HTMLEncoding.encodeHTML(group.getNameForList()));
					array.put(group.getObjectIDs().size());
					output.add(array);
				}
			}
		} else if (AJAX_REQUEST_STUDENT.equals(requestParameter) || AJAX_REQUEST_TEACHER.equals(requestParameter)) {
			// The loop variable user shadows the user field, so the logged-in account is reached
			// through this.user below.
			for (User user : siteFilter(UserHelper.getAllUsers())) {
				boolean checked = AJAX_REQUEST_STUDENT.equals(requestParameter) ? classroom.getStudentJssUserIds().contains(user.getID())
						: classroom.getInstructorJssUserIds().contains(user.getID());
				// Students and teachers share one user list and differ only in which id set marks
				// a row checked and which table ID the checkbox reports to.
				String tableID = AJAX_REQUEST_STUDENT.equals(requestParameter) ? FIELD_STUDENTS : FIELD_TEACHERSS;
				if (checked || !isReadRequest()) {
					JSONArray array = new JSONArray();
					array.put(createCheckbox(user.getID(), checked, tableID));
					array.put(HTMLEncoding.encodeHTML(user.getUsername()));


					// headings come from the logged-in account, values from the listed user
					for (ReconField field : this.user.getDefaultUserHeadings()) {
						array.put(field.getValueUser(user, request));
					}

					output.add(array);
				}
			}
		} else if (AJAX_REQUEST_STUDENT_GROUP.equals(requestParameter)) {
			for (UserGroup group : siteFilter(UserGroupHelper.getAllGroups())) {
				boolean checked = classroom.getStudentJssUserGroupIds().contains(group.getID());
				if (checked || !isReadRequest()) {
					JSONArray array = new JSONArray();
					array.put(createCheckbox(group.getID(), checked, FIELD_STUDENT_USER_GROUPS));
					array.put(HTMLEncoding.encodeHTML(group.getNameForList()));
					array.put(group.getObjectIDs().size());
					output.add(array);
				}
			}
		} else if (AJAX_REQUEST_TEACHER_GROUP.equals(requestParameter)) {
			for (UserGroup group : siteFilter(UserGroupHelper.getAllGroups())) {
				boolean checked = classroom.getInstructorJssUserGroupIds().contains(group.getID());
				if (checked || !isReadRequest()) {
					JSONArray array = new JSONArray();
					array.put(createCheckbox(group.getID(), checked, FIELD_TEACHER_USER_GROUPS));
					array.put(HTMLEncoding.encodeHTML(group.getNameForList()));
					array.put(group.getObjectIDs().size());
					output.add(array);
				}
			}
		}

		else {
			// Any other parameter is left to the base class.
			return super.generateInternalAJAXResponse(requestParameter);
		}
		// Reports that a redirect was already sent because writeAOData has written the response
		// body directly.
		return new InternalAJAXResponse() {
			@Override
			public int process() throws IOException {
				writeAOData(output);
				return REDIRECT_ALREADY_SENT;
			}
		};
	}

	/**
	 * Narrows only when the classroom has a site with an id above 0, working on a copy so the
	 * caller's list is not changed by filterArrayList; otherwise the input list is returned as
	 * given.
	 */
	private <T extends CRUDObject> List<T> siteFilter(List<T> l) {
		if (classroom.getSite() != null && classroom.getSite().getID() > 0) {
			List<T> output = new LinkedList<>();
			output.addAll(l);
			classroom.getSite().filterArrayList(output);
			return output;
		}
		return l;
	}

	private String createCheckbox(int id, boolean checked, String tableID) {
		// %1$s is the id, used both as element id and handler argument; %2$s adds "checked" and
		// %3$s disables the box on read requests. id 12, checked, on an edit request gives id='12'
		// ... addRemoveFIELD_STUDENTS(this,"12") checked with no disabled attribute.
		String checkbox = ("<input id='%1$s' class='deviceCheckbox' type='checkbox' " + "onclick='addRemove" + tableID + "(this,\"%1$s\")' %2$s %3$s style='padding:5px'/>");
		String checkedString = checked ? "checked" : "";
		String disabled = isReadRequest() ? "disabled=\"disabled\"" : "";
		return String.format(checkbox, id, checkedString, disabled);
	}

	/**
	 * Each triple pairs action strings with a payload type; respondToCustomAction matches actions
	 * against the first and third elements.
	 */
	private List<Triple<String, String, String>> getPayloadOptions() {
		List<Triple<String, String, String>> payloadOptions = new ArrayList<>();
		payloadOptions.add(Restrictions.getPayloadOption());
		payloadOptions.add(HomeScreenLayout.getPayloadOption());
		return payloadOptions;
	}

	private List<Integer> parseFormForIDs(String form) {
		// An empty form splits into one empty string, which fails to parse and is logged, giving
		// an empty list; "4,x,9" gives [4, 9].
		List<String> idStrings = Arrays.asList(form.split(","));
		List<Integer> ids = new LinkedList<>();
		for (String s : idStrings) {
			try {
				ids.add(Integer.parseInt(s));
			} catch (NumberFormatException e) {
				jamfLog.warn("Unknow device id: " + s);
			}
		}
		return ids;
	}

	private static InputField.SelectOptions getRestrictionAppUsageOptions() {
		InputField.SelectOptions options = Restrictions.RestrictAppUsageOptions.getRestrictAppUsageOptions();
		// The blacklist option is dropped, so classroom pages offer only the remaining restriction
		// modes.
		options.removeOption(Integer.toString(Restrictions.RestrictAppUsageOptions.BlackList.getValue()));
		return options;
	}

	@Override
	protected void getClone(CRUDObject original) {
		// The cast lets the payloads be loaded before the base class makes the clone.
		Classroom clone = (Classroom) original;
		// touch the payloads before cloning
		clone.getPayloads();
		super.getClone(clone);
	}
}
