/*
 * Serves classroom records through the XML API by filling in the hooks of the generic APIResource
 * base. getObject finds one classroom from the URI variables. The two map methods turn classrooms
 * into nested XMLObjectPair trees for output, and mapXMLToObject with the parse_ helpers turns
 * incoming XML into the same kind of tree. createObject and updateObject pass that tree to
 * Classroom.set_class, then check the name, its uniqueness and the site rules for mobile device
 * groups, and report the outcome in a CRUDStatus. The inherited fields action, crudObject, user
 * and jamfLog are shared by these calls; mapObjectToXML reads crudObject rather than the URI, so
 * that field must already hold the classroom.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClassroomResource extends APIResource<Classroom> {

    /**
     * Gives the base class a template Classroom and the ClassroomHelper it works with.
     */
    public ClassroomResource() {
        super(new Classroom(), new ClassroomHelper());
    }

	@Override
	protected Classroom getObject(Map<String, Object> uriVariables) {
		Classroom o = null;
		
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name)) {
			try{
				// Decoding turns "Math%20101" into "Math 101" before trimming; if the decode
				// throws, the raw name is used as it came.
				name = URLDecoder.decode(name,"UTF-8").trim();
			}
			catch (UnsupportedEncodingException e) { }
			o = new ClassroomHelper().getClassroomByNameInDatabase(name, true);
		} else if (StringUtils.isNotBlank(id)) {
			// isNumeric rejects signs and decimal points, so "-3" and "3.0" never reach a lookup.
			// An all-digit value too large for int, such as "99999999999", makes parseInt throw
			// and leaves theID at 0.
			if (StringUtils.isNumeric(id)) {
				int theID = 0;
				try {
					theID = Integer.parseInt(id);
				} catch (Exception e) {
				}
				// Only positive ids are looked up, so "0" and any failed parse return null.
				if (theID > 0) {
					o = new ClassroomHelper().getClassroomByIDInDatabase(theID);
				}
			}
		}
		
		// The action word is matched without regard to case and is ORed into the inherited action
		// field, so it adds to bits already set there. Any other word is ignored.
		String actionOnObject = (String) uriVariables.get("action");
		if (StringUtils.isNotBlank(actionOnObject)) {
			if ("refresh".equalsIgnoreCase(actionOnObject)) {
				action = action | ACTION_REFRESH;
				jamfLog.debug("ACTION_REFRESH");
			} else if ("createNoRefresh".equalsIgnoreCase(actionOnObject)) {
				action = action | ACTION_CREATE_NO_REFRESH;
				jamfLog.debug("ACTION_CREATE_NO_REFRESH");
			} else if ("updateNoRefresh".equalsIgnoreCase(actionOnObject)) {
				action = action | ACTION_UPDATE_NO_REFRESH;
				jamfLog.debug("ACTION_UPDATE_NO_REFRESH");
			} else if ("deleteNoRefresh".equalsIgnoreCase(actionOnObject)) {
				action = action | ACTION_DELETE_NO_REFRESH;
				jamfLog.debug("ACTION_DELETE_NO_REFRESH");
			}
		}
		
		return o;

	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(
			Map<String, Object> uriVariables) {
		// Each class entry carries only id and name. Both the size count and the loop are given
		// the requesting user. Any exception is logged at debug level and the list built so far is
		// returned, so a failure part-way gives a partial list and no error.
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
		try{
			List<Classroom> results = ClassroomHelper.getClassrooms();
			objectListXML.add(new XMLObjectPair("classes", objectListXML));
			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
			for (Classroom o : new SiteIterable<Classroom>(results, user)) {
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add(new XMLObjectPair("class", objectXML));
				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}
		}
		catch(Exception e){
			jamfLog.debug("Exception in class mapXMLObjectsToList"+e,e);
		}
		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {

		Classroom o = crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("class", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
		objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
		
		List<XMLObjectPair> groupXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("mobile_device_group", groupXML));

		// Only the first id in the group id set becomes mobile_device_group, so which group
		// appears depends on the set's iteration order. If the set is empty or the lookup returns
		// null, the element stays empty. Every id is still listed under mobile_device_group_ids
		// below.
		Set<Integer> mobileDeviceGroupIds = o.getMobileDeviceGroupIds();
		MobileDeviceGroup mdg = null;
		if(mobileDeviceGroupIds.iterator().hasNext()) {
			mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(mobileDeviceGroupIds.iterator().next());
		}
		if (mdg != null) {
			groupXML.add(new XMLObjectPair("id", mdg.getID()));
			groupXML.add(new XMLObjectPair("name", mdg.getName()));
		}

		List<XMLObjectPair> studentsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("students", studentsXML));
		// Students and teachers are written here by username; the same users are fetched again
		// below to write their numeric ids.
		for (User user: UserHelper.getUsers(o.getStudentJssUserIds())) {
			studentsXML.add(new XMLObjectPair("student", user.getUsername()));
		}

		List<XMLObjectPair> teachersXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("teachers", teachersXML));
		for (User user: UserHelper.getUsers(o.getInstructorJssUserIds())) {
			teachersXML.add(new XMLObjectPair("teacher", user.getUsername()));
		}

		List<XMLObjectPair> studentIdsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("student_ids", studentIdsXML));
		for (User user: UserHelper.getUsers(o.getStudentJssUserIds())) {
			studentIdsXML.add(new XMLObjectPair("id", user.getID()));
		}

		List<XMLObjectPair> teacherIdsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("teacher_ids", teacherIdsXML));
		for (User user: UserHelper.getUsers(o.getInstructorJssUserIds())) {
			teacherIdsXML.add(new XMLObjectPair("id", user.getID()));
		}

		List<XMLObjectPair> studentGroupIdsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("student_group_ids", studentGroupIdsXML));
		for (int groupId: o.getStudentJssUserGroupIds()) {
			studentGroupIdsXML.add(new XMLObjectPair("id", groupId));
		}

		List<XMLObjectPair> teacherGroupIdsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("teacher_group_ids", teacherGroupIdsXML));
		for (int groupId: o.getInstructorJssUserGroupIds()) {
			teacherGroupIdsXML.add(new XMLObjectPair("id", groupId));
		}

		List<XMLObjectPair> mobileDevicesXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("mobile_devices", mobileDevicesXML));
		// The device ids come from ClassroomHelper, not from the classroom object. Each id is
		// loaded on its own, and its name, UDID and Wi-Fi MAC address are written.
		for (Integer id: ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(o)) {
			List<XMLObjectPair> mobileDeviceXML = new ArrayList<XMLObjectPair>();
			mobileDevicesXML.add(new XMLObjectPair("mobile_device", mobileDeviceXML));
			MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
			mobileDeviceXML.add(new XMLObjectPair("name", md.getName()));
			mobileDeviceXML.add(new XMLObjectPair("udid", md.getUDID()));
			mobileDeviceXML.add(new XMLObjectPair("wifi_mac_address", md.getWifiMacAddress()));
		}

		List<XMLObjectPair> mobileDeviceGroupIdsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("mobile_device_group_ids", mobileDeviceGroupIdsXML));
		for (int groupId: o.getMobileDeviceGroupIds()) {
			mobileDeviceGroupIdsXML.add(new XMLObjectPair("id", groupId));
		}

		List<XMLObjectPair> meetingTimesXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("meeting_times", meetingTimesXML));
		// Each meeting time gives its days as the getDaysOverview string and its start and end as
		// the integer minute values that MeetingTime returns.
		for (Classroom.MeetingTime time: o.getMeetingTimes()) {
			List<XMLObjectPair> mobileDeviceXML = new ArrayList<XMLObjectPair>();
			meetingTimesXML.add(new XMLObjectPair("meeting_time", mobileDeviceXML));
			int start = time.getStartTimeInMinutes();
			int end = time.getEndTimeInMinutes();
			mobileDeviceXML.add(new XMLObjectPair("days",time.getDaysOverview()));
			mobileDeviceXML.add(new XMLObjectPair("start_time", start));
			mobileDeviceXML.add(new XMLObjectPair("end_time", end));
		}

		List<XMLObjectPair> appleTVsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("apple_tvs", appleTVsXML));
		for (AppleTV appleTV: o.getAppleTVs()) {
			List<XMLObjectPair> appleTVXML = new ArrayList<XMLObjectPair>();
			appleTVsXML.add(new XMLObjectPair("apple_tv", appleTVXML));
			appleTVXML.add(new XMLObjectPair("name", appleTV.getName()));
			appleTVXML.add(new XMLObjectPair("udid", appleTV.getUDID()));
			appleTVXML.add(new XMLObjectPair("wifi_mac_address", appleTV.getWifiMacAddress()));
			appleTVXML.add(new XMLObjectPair("device_id", appleTV.getDeviceID()));
			appleTVXML.add(new XMLObjectPair("airplay_password", appleTV.getTvPassword()));
		}


		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_class(root.getChildNodes());
		return elements;
	}

	/**
	 * Walks the direct children of the class element and skips whitespace "#text" nodes. Named
	 * containers become nested lists through the parse helpers. Any other element becomes a leaf:
	 * with no child it maps to "", and with one child it maps to that child's trimmed text, so
	 * <name> Math </name> gives ("name","Math"). An element that has more than one child and is
	 * not a named container is dropped.
	 */
	protected List<XMLObjectPair> parse_class(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				continue;
			}
			if ("students".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("teachers".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("student_ids".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("teacher_ids".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("student_group_ids".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("teacher_group_ids".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("meeting_times".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_meeting_times(x)));
			}
			else if("mobile_device_group".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("mobile_device_group_ids".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if("site".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
			}
			else if("apple_tvs".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_apple_tvs(x)));
			}
			else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Each meeting_time becomes a flat list of its own fields through parseList, such as days,
	 * start_time and end_time.
	 */
	protected List<XMLObjectPair> parse_meeting_times(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				continue;
			}
			if("meeting_time".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Flattens exactly one level, keeping repeated names in order.
	 * <students><student>a</student><student>b</student></students> gives
	 * [("student","a"),("student","b")]. A child with more than one node of its own is skipped.
	 */
	protected List<XMLObjectPair> parseList(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				continue;
			}

			if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Same shape as parse_meeting_times: each apple_tv element becomes a flat list of its fields.
	 */
	protected List<XMLObjectPair> parse_apple_tvs(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				continue;
			}
			if("apple_tv".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parseList(x)));
			}
			else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<Classroom> createObject(List<XMLObjectPair> elements) {
		Classroom classroom = new Classroom();
		CRUDStatus<Classroom> status = new CRUDStatus<Classroom>(true, classroom);

		String worked = classroom.set_class(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {

			status = checkRequiredFields(status);

			Classroom check = new ClassroomHelper().getClassroomByNameInDatabase(classroom.getName(), false);
			if (check != null) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
            }
		}
		else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}



	@Override
	protected CRUDStatus<Classroom> updateObject(Classroom crudObject, List<XMLObjectPair> elements) {
		// set_class is applied to the object returned by getCopy, not to crudObject itself, and
		// that object is what the status carries.
		Classroom classroom = crudObject.getCopy();
		CRUDStatus<Classroom> status = new CRUDStatus<Classroom>(true, classroom);

		String worked = classroom.set_class(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {

			status = checkRequiredFields(status);

			Classroom check = new ClassroomHelper().getClassroomByNameInDatabase(classroom.getName(), false);
			if (check != null) {
				// A name match counts as a duplicate only when it belongs to another id, so a
				// classroom may keep its own name. Renaming class 4 to a name held by class 7
				// fails.
				if(check.getID() != classroom.getID()) {
					status.setSuccessful(false);
					status.setMessage("Duplicate name");
				}
            }
		}
		else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}


	/**
	 * A blank name marks the status failed, but the group checks still run, and a group failure
	 * replaces the name message. If the classroom has a site, each group must be assigned to that
	 * same site, and a user without full access must currently be in it. For example, classroom
	 * site 2 and group site 3 fails "for this site". If the classroom has no site, the group must
	 * have none either, and the user must have full access. The loop stops at the first failing
	 * group.
	 */
	private CRUDStatus<Classroom> checkRequiredFields(CRUDStatus<Classroom> status) {
		Classroom o = status.getCrudObject();
		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("Classroom name is required");
		}

		for (Integer mdgID: o.getMobileDeviceGroupIds()) {
			MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(mdgID);
			Site mobileDeviceSite = SiteHelper.getSiteForObject(mdg);
			if (o.getSite().isAssigned()) {
				if (!mobileDeviceSite.isAssigned() || mobileDeviceSite.getID() != o.getSite().getID()) {
					status.setSuccessful(false);
					status.setMessage("Group (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
					break;
				} else if (this.user.getAccessLevel() != Account.FULL_ACCESS && this.user.getCurrentSiteID() != mobileDeviceSite.getID()) {
					status.setSuccessful(false);
					status.setMessage("Group (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
					break;
				}
			} else {
				if (mobileDeviceSite.isAssigned()) {
					status.setSuccessful(false);
					status.setMessage("Group (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");
					break;
				} else if (this.user.getAccessLevel() != Account.FULL_ACCESS) {
					status.setSuccessful(false);
					status.setMessage("Group (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
					break;
				}
			}
		}

		return status;
	}


}
