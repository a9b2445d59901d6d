/*
 * Models a class of students and teachers as a stored, site-aware object whose create, read,
 * update and delete calls are handed to ClassroomHelper, with or without a refresh. The class is
 * held as sets of numeric ids for student and teacher users, user groups, mobile device groups and
 * Apple TVs. It also holds a list of weekly meeting times and a configuration profile that is
 * loaded on first use. The set_ methods take parsed XML name/value pairs from the API and fill
 * those sets in place; set_class dispatches to them and stops at the first error message, and an
 * empty string means success. Meeting times keep their days as flags that convert to and from a
 * seven-bit map and can be matched against the current time in a given zone, and start queues a
 * device information command for each managed device of the class.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

/**
 * The id sets and the meeting time list are returned and replaced by reference, so a caller that
 * edits a returned collection edits this class directly.
 */
public class Classroom extends CRUDObject implements Cloneable
{
	private static Logger jamfLog = Logger.getLogger(Classroom.class);

	public static final int STUDENT_TYPE_USERNAMES = 0;
	public static final int STUDENT_TYPE_DEVICES = 1;

	/**
	 * -1 marks a class that has not been stored yet; saveNoRefresh uses it to choose between
	 * create and update.
	 */
	private int id = -1;
	private String name = "";

	/**
	 * Kept in insertion order, and currentMeetingTimeForTimeZone returns the first entry that
	 * matches, so order matters when entries overlap.
	 */
	private List<MeetingTime> meetingTimes = new ArrayList<MeetingTime>();
	private Set<Integer> appleTVIDs = new HashSet<Integer>();

	private Set<Integer> mobileDeviceGroupIds = new HashSet<Integer>();
	private Set<Integer> studentJssUserGroupIds = new HashSet<Integer>();
	private Set<Integer> studentJssUserIds = new HashSet<Integer>();
	private Set<Integer> instructorJssUserGroupIds = new HashSet<Integer>();
	private Set<Integer> instructorJssUserIds = new HashSet<Integer>();

	private int rosterClassId = -1;
	private Integer beaconId = null;

	// used for classroom profile
	private Configuration payloads = null;
	/**
	 * Raw profile bytes; when null or empty, initializePayloads fetches them from ClassroomHelper
	 * by this class's id before parsing.
	 */
	private byte[] payloadContents = null;

	public Classroom ()
	{
		super();
		init();
	}

	/**
	 * Builds a class from the current row of a query; init runs first so the privilege names are
	 * set before any field is filled.
	 */
	public Classroom (ResultSet rs) throws SQLException
	{
		super();
		init();
		setID(rs.getInt("classroom_id"));
		setName(rs.getString("display_name"));
		// getInt turns an SQL NULL into 0, not -1.
		setRosterClassId(rs.getInt("roster_class_id"));
		// getObject is used so that an SQL NULL beacon stays null instead of becoming 0.
		setBeaconId((Integer) rs.getObject("beacon_id"));
	}

	@Override
	protected void init ()
	{
		//set privilegeTypes
		this.privilegeCreate = "Create Classes";
		this.privilegeRead = "Read Classes";
		this.privilegeUpdate = "Update Classes";
		this.privilegeDelete = "Delete Classes";

		// set other attributes
		this.humanReadableName = "Class";
		this.humanReadableNamePlural = "Classes";
		this.siteAware = true;
	}

	@Override
	public boolean create (Account user)
	{
		return ClassroomHelper.getInstance().create(this, user);
	}

	@Override
	public CRUDObject read (Account user)
	{
		return ClassroomHelper.getInstance().read(id, user);
	}

	@Override
	public boolean update (Account user)
	{
		return ClassroomHelper.getInstance().update(this, user);
	}

	@Override
	public boolean delete (Account user)
	{
		return ClassroomHelper.getInstance().delete(this, user);
	}

	/**
	 * The three NoRefresh variants call the helper without the account, unlike create, update and
	 * delete.
	 */
	public boolean createNoRefresh (Account user)
	{
		return ClassroomHelper.getInstance().createNoRefresh(this);
	}

	public boolean updateNoRefresh (Account user)
	{
		return ClassroomHelper.getInstance().updateNoRefresh(this);
	}

	public boolean deleteNoRefresh (Account user)
	{
		return ClassroomHelper.getInstance().deleteNoRefresh(this);
	}

	/**
	 * An id of -1 means no stored record yet, so the class is inserted; any other id updates the
	 * existing record.
	 */
	public boolean saveNoRefresh (Account user)
	{
		if (getID() == -1)
			return createNoRefresh(user);
		else
			return updateNoRefresh(user);
	}

	@Override
	public int getID ()
	{
		return id;
	}

	@Override
	public int getObjectID ()
	{
		return ObjectConstants.TYPE_CLASSROOM;
	}

	@Override
	public String getName ()
	{
		return name;
	}

	@Override
	public void setID (int id)
	{
		this.id = id;
	}

	@Override
	public void setName (String name)
	{
		this.name = name;
	}

	public List<MeetingTime> getMeetingTimes ()
	{
		return meetingTimes;
	}

	public void setMeetingTimes (List<MeetingTime> meetingTimes)
	{
		this.meetingTimes = meetingTimes;
	}

	/**
	 * Parses the profile on the first call only. If loading throws before the Configuration is
	 * built, the error is logged, null is returned and the next call tries again.
	 */
	public Configuration getPayloads ()
	{
		if (payloads == null)
		{
			// load payloads on demand
			try
			{
				initializePayloads();
			} catch (Exception e)
			{
				jamfLog.error(e, e);
			}
		}
		return payloads;
	}

	/**
	 * Serialises the parsed profile back to XML and encodes it with the project's default charset.
	 */
	public byte[] getPayloadContent () throws ConfigurationProfileException
	{
		return getPayloads().toXML().getBytes(EncodingUtils.DEFAULT_CHARSET);
	}

	/**
	 * Returns the first payload whose type string matches exactly, or null when none does.
	 */
	public Payload getPayloadByType (String type)
	{
		for (Payload payload : getPayloads().getPayloadContent())
		{
			if (payload.getPayloadType().equals(type))
				return payload;
		}
		return null;
	}

	private void initializePayloads () throws ConfigurationProfileException,
		IOException
	{
		if (payloadContents == null || payloadContents.length == 0)
		{
			payloadContents = ClassroomHelper.getInstance().getProfileContents(getID());
		} // if payloadContents == null

		// The Configuration is assigned before the XML is parsed, so a parse failure leaves a
		// non-null, partly filled profile that later getPayloads calls will not reload.
		payloads = new Configuration(DeviceType.IOS);
		if (payloadContents != null && payloadContents.length != 0)
			payloads.initWithXML(new ByteArrayInputStream(payloadContents));
	}

	public MeetingTime currentMeetingTimeForTimeZone (DateTimeZone timezone)
	{
		// Joda's ISO dayOfWeek runs from 1 for Monday to 7 for Sunday, and minuteOfDay runs from 0
		// to 1439; both are taken in the given zone.
		DateTime now = new DateTime(timezone);
		int currentMinute = now.get(DateTimeFieldType.minuteOfDay());
		int dayOfWeek = now.get(DateTimeFieldType.dayOfWeek());

		if (getMeetingTimes().isEmpty())
		{
			return null;
		}

		for (MeetingTime mt : getMeetingTimes())
		{
			// These day numbers are Joda's, not the MeetingTime bit values; day 3 checks the
			// Wednesday flag, whose bit is 4.
			if ((dayOfWeek == 1 && mt.isMonday())
				|| (dayOfWeek == 2 && mt.isTuesday())
				|| (dayOfWeek == 3 && mt.isWednesday())
				|| (dayOfWeek == 4 && mt.isThursday())
				|| (dayOfWeek == 5 && mt.isFriday())
				|| (dayOfWeek == 6 && mt.isSaturday())
				|| (dayOfWeek == 7 && mt.isSunday()))
			{
				// The start is inclusive and the end exclusive: for 8:00 to 9:00 the range is 480
				// to 540, so minute 539 (8:59) matches and minute 540 (9:00) does not.
				if (mt.getStartTimeInMinutes() <= currentMinute && mt
					.getEndTimeInMinutes() > currentMinute)
				{
					return mt;
				}
			}
		}

		return null;
	}

	public Set<Integer> getAppleTVIDs ()
	{
		return appleTVIDs;
	}

	public void setAppleTVIDs (Set<Integer> appleTVIDs)
	{
		this.appleTVIDs = appleTVIDs;
	}

	/**
	 * An id that is already present is left as it is.
	 */
	public void addAppleTVIDs (int id)
	{
		if (!appleTVIDs.contains(id))
			appleTVIDs.add(id);
	}

	/**
	 * Ids with no AppleTV found are skipped, so the list can be shorter than the id set; its order
	 * follows the HashSet's iteration order.
	 */
	public List<AppleTV> getAppleTVs ()
	{
		List<AppleTV> output = new LinkedList<AppleTV>();
		for (int i : getAppleTVIDs())
		{
			AppleTV tv = AppleTVHelper.getAppleTVByID(i);
			if (tv != null)
			{
				output.add(tv);
			}
		}
		return output;
	}

	/**
	 * Builds a text or HTML summary of the id, name and primary site.
	 */
	@Override
	public String getObjectDescription (boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);
		description.addAttribute("Site", getSite());

		return description.toString();
	} //getObjectDescription

	public Set<Integer> getStudentJssUserIds ()
	{
		return studentJssUserIds;
	}

	public void setStudentJssUserIds (Set<Integer> studentJssUserIds)
	{
		this.studentJssUserIds = studentJssUserIds;
	}

	public Set<Integer> getInstructorJssUserIds ()
	{
		return instructorJssUserIds;
	}

	public void setInstructorJssUserIds (Set<Integer> instructorJssUserIds)
	{
		this.instructorJssUserIds = instructorJssUserIds;
	}

	/**
	 * These four add and remove methods do nothing when the id is already present or already
	 * absent.
	 */
	public void addUserIdToStudents (int studentJssUserId)
	{
		if (!studentJssUserIds.contains(studentJssUserId))
		{
			studentJssUserIds.add(studentJssUserId);
		}
	}

	public void removeUserIdFromStudents (int studentJssUserId)
	{
		if (studentJssUserIds.contains(studentJssUserId))
		{
			studentJssUserIds.remove(studentJssUserId);
		}
	}

	public void addUserIdToInstructors (int instructorJssUserId)
	{
		if (!instructorJssUserIds.contains(instructorJssUserId))
		{
			instructorJssUserIds.add(instructorJssUserId);
		}
	}

	public void removeUserIdFromInstructors (int instructorJssUserId)
	{
		if (instructorJssUserIds.contains(instructorJssUserId))
		{
			instructorJssUserIds.remove(instructorJssUserId);
		}
	}

	public Set<Integer> getInstructorJssUserGroupIds ()
	{
		return instructorJssUserGroupIds;
	}

	public void setInstructorJssUserGroupIds (
		Set<Integer> instructorJssUserGroupIds)
	{
		this.instructorJssUserGroupIds = instructorJssUserGroupIds;
	}

	public Set<Integer> getStudentJssUserGroupIds ()
	{
		return studentJssUserGroupIds;
	}

	public void setStudentJssUserGroupIds (Set<Integer> studentJssUserGroupIds)
	{
		this.studentJssUserGroupIds = studentJssUserGroupIds;
	}

	public Set<Integer> getMobileDeviceGroupIds ()
	{
		return mobileDeviceGroupIds;
	}

	public void setMobileDeviceGroupIds (Set<Integer> mobileDeviceGroupIds)
	{
		this.mobileDeviceGroupIds = mobileDeviceGroupIds;
	}

	/**
	 * Checks whether an id taken from API text refers to an existing record, before setListOfIds
	 * parses it as an int.
	 */
	private interface IdExisterTester
	{
		public boolean exists (String id);
	}

	/**
	 * One weekly slot: a set of days plus a start and end time of day. Only the hour and minute of
	 * the calendars are read, and the date parts are ignored.
	 */
	public static class MeetingTime
	{

		/**
		 * Each day has its own power-of-two bit, so a set of days adds up to one int between 0 and
		 * 127.
		 */
		static final int MONDAY = 1;
		static final int TUESDAY = 2;
		static final int WEDNESDAY = 4;
		static final int THURSDAY = 8;
		static final int FRIDAY = 16;
		static final int SATURDAY = 32;
		static final int SUNDAY = 64;
		/**
		 * A new meeting time covers Monday to Friday unless the days are changed.
		 */
		private boolean monday = true;
		private boolean tuesday = true;
		private boolean wednesday = true;
		private boolean thursday = true;
		private boolean friday = true;
		private boolean saturday = false;
		private boolean sunday = false;
		private GregorianCalendar startTime = new GregorianCalendar();
		private GregorianCalendar endTime = new GregorianCalendar();

		/**
		 * Only the hour, minute and second are set, so the date and the milliseconds stay as they
		 * were when the object was created.
		 */
		public MeetingTime ()
		{
			// default meeting time is 8:00 to 9:00
			startTime.set(Calendar.HOUR_OF_DAY, 8);
			endTime.set(Calendar.HOUR_OF_DAY, 9);
			startTime.set(Calendar.MINUTE, 0);
			endTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			endTime.set(Calendar.SECOND, 0);
		}

		/**
		 * The days come from the stored bit map, and the times are stored as minutes after
		 * midnight.
		 */
		public MeetingTime (ResultSet rs) throws SQLException
		{
			setDaysFromBitMap(rs.getInt("days"));
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			// Adds the stored minutes to midnight, for example 510 gives 8:30; a Calendar rolls
			// over, so a value of 1440 or more lands on the next day at the remaining hour.
			startTime.add(Calendar.MINUTE, rs.getInt("start_time"));
			endTime.set(Calendar.HOUR_OF_DAY, 0);
			endTime.set(Calendar.MINUTE, 0);
			endTime.set(Calendar.SECOND, 0);
			endTime.add(Calendar.MINUTE, rs.getInt("end_time"));
		}

		// Classroom.MeetingTime Methods
		public boolean isMonday ()
		{
			return monday;
		}

		public void setMonday (boolean monday)
		{
			this.monday = monday;
		}

		public boolean isTuesday ()
		{
			return tuesday;
		}

		public void setTuesday (boolean tuesday)
		{
			this.tuesday = tuesday;
		}

		public boolean isWednesday ()
		{
			return wednesday;
		}

		public void setWednesday (boolean wednesday)
		{
			this.wednesday = wednesday;
		}

		public boolean isThursday ()
		{
			return thursday;
		}

		public void setThursday (boolean thursday)
		{
			this.thursday = thursday;
		}

		public boolean isFriday ()
		{
			return friday;
		}

		public void setFriday (boolean friday)
		{
			this.friday = friday;
		}

		public boolean isSaturday ()
		{
			return saturday;
		}

		public void setSaturday (boolean saturday)
		{
			this.saturday = saturday;
		}

		public boolean isSunday ()
		{
			return sunday;
		}

		public void setSunday (boolean sunday)
		{
			this.sunday = sunday;
		}

		/**
		 * Minutes after midnight, for example 8:30 gives 8 * 60 + 30 = 510; the seconds are
		 * dropped.
		 */
		public int getStartTimeInMinutes ()
		{
			return startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(
				Calendar.MINUTE);
		}

		public int getEndTimeInMinutes ()
		{
			return endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE);
		}

		public GregorianCalendar getStartTime ()
		{
			return startTime;
		}

		/**
		 * Valid only when both calendars exist and the end is strictly after the start, comparing
		 * hour and then minute within one day.
		 */
		public boolean meetingTimesAreValid ()
		{
			if (startTime == null || endTime == null)
			{
				return false;
			}

			boolean validMeetingTimes = true;
			int startHour = startTime.get(Calendar.HOUR_OF_DAY);
			int startMinute = startTime.get(Calendar.MINUTE);
			int endHour = endTime.get(Calendar.HOUR_OF_DAY);
			int endMinute = endTime.get(Calendar.MINUTE);

			// 9:00 to 9:00 and 10:15 to 9:45 both fail, and 9:00 to 9:01 passes; a slot that runs
			// past midnight always fails.
			if (startHour > endHour || (startHour == endHour && startMinute >= endMinute))
			{
				validMeetingTimes = false;
			}
			return validMeetingTimes;
		}

		public void setStartTime (GregorianCalendar startTime)
		{
			this.startTime = startTime;
		}

		public GregorianCalendar getEndTime ()
		{
			return endTime;
		}

		public void setEndTime (GregorianCalendar endTime)
		{
			this.endTime = endTime;
		}

		/**
		 * Any non-zero bit turns a day on, for example 31 gives Monday to Friday and 96 gives
		 * Saturday and Sunday; bits above 64 are ignored.
		 */
		public void setDaysFromBitMap (int bitmap)
		{
			monday = (bitmap & MONDAY) > 0;
			tuesday = (bitmap & TUESDAY) > 0;
			wednesday = (bitmap & WEDNESDAY) > 0;
			thursday = (bitmap & THURSDAY) > 0;
			friday = (bitmap & FRIDAY) > 0;
			saturday = (bitmap & SATURDAY) > 0;
			sunday = (bitmap & SUNDAY) > 0;
		}

		/**
		 * Reverses setDaysFromBitMap; the default Monday to Friday gives 1 + 2 + 4 + 8 + 16 = 31.
		 */
		public int getDaysBitMap ()
		{
			int bitmap = 0;
			if (monday)
			{
				bitmap += MONDAY;
			}
			if (tuesday)
			{
				bitmap += TUESDAY;
			}
			if (wednesday)
			{
				bitmap += WEDNESDAY;
			}
			if (thursday)
			{
				bitmap += THURSDAY;
			}
			if (friday)
			{
				bitmap += FRIDAY;
			}
			if (saturday)
			{
				bitmap += SATURDAY;
			}
			if (sunday)
			{
				bitmap += SUNDAY;
			}
			return bitmap;
		}

		/**
		 * Short day labels in Monday-first order, each followed by a space except Sunday, so
		 * Monday to Friday gives "M T W Th F " with a trailing space.
		 */
		public String getDaysOverview ()
		{
			String days = "";
			if (monday)
			{
				days += "M ";
			}
			if (tuesday)
			{
				days += "T ";
			}

			if (wednesday)
			{
				days += "W ";
			}
			if (thursday)
			{
				days += "Th ";
			}
			if (friday)
			{
				days += "F ";
			}
			if (saturday)
			{
				days += "Sa ";
			}
			if (sunday)
			{
				days += "Su";
			}

			return days;
		}

		public int getEndHour ()
		{
			return endTime.get(Calendar.HOUR_OF_DAY);
		}

		public int getEndMinute ()
		{
			return endTime.get(Calendar.MINUTE);
		}
	}

	/**
	 * Copies the object by clone; if the clone fails, the error is logged and null is returned.
	 */
	@Override
	public Classroom getCopy ()
	{
		Classroom o = null;
		try
		{
			o = (Classroom) this.clone();
		} catch (CloneNotSupportedException cnse)
		{
			jamfLog.error("Classroom CloneNotSupportedException " + cnse);
		}
		return o;
	}

	/**
	 * Parses the XML coming INTO the server from external programs and
	 * applies the values to this object.
	 */
	public String set_class (List<XMLObjectPair> fields)
	{
		// Holds the outcome of the last handler; an empty string means every field so far was
		// applied.
		String worked = "";

		// Each flag guards one pair of alternative fields, and it is set by either field of its
		// pair, so a second field for the same pair, even a repeat of the same name, returns the
		// error message instead.
		boolean studentsSet = false;
		boolean teachersSet = false;
		boolean deviceGroupSet = false;

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				//Add everything here that needs to be set from the XML
				if ("id".equals(fieldName))
				{
				} else if ("name".equals(fieldName))
				{
					setName((String) fieldValue);
				} else if ("site".equals(fieldName))
				{
					// Site handling is passed to APIScopeSiteUtils, which returns its own error
					// text.
					worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
				} else if ("mobile_device_group".equals(fieldName))
				{
					if (deviceGroupSet)
					{
						worked = "Setting both mobile_device_group and mobile_device_group_ids is not supported. Please use only mobile_device_group_ids";
					} else
					{
						worked = set_mobile_device_group((List<XMLObjectPair>) fieldValue);
						deviceGroupSet = true;
					}
				} else if ("mobile_device_group_ids".equals(fieldName))
				{
					if (deviceGroupSet)
					{
						worked = "Setting both mobile_device_group and mobile_device_group_ids is not supported. Please use only mobile_device_group_ids";
					} else
					{
						worked = set_mobile_device_group_ids(
							(List<XMLObjectPair>) fieldValue);
						deviceGroupSet = true;
					}
				} else if ("students".equals(fieldName))
				{
					if (studentsSet)
					{
						worked = "Setting both student names and student ids is not supported. Please use only student_ids";
					} else
					{
						worked = set_students((List<XMLObjectPair>) fieldValue);
						studentsSet = true;
					}
				} else if ("teacher_ids".equals(fieldName))
				{
					if (teachersSet)
					{
						worked = "Setting both teacher names and teacher ids is not supported. Please use only teacher_ids";
					} else
					{
						worked = set_teacher_ids((List<XMLObjectPair>) fieldValue);
						teachersSet = true;
					}
				} else if ("student_ids".equals(fieldName))
				{
					if (studentsSet)
					{
						worked = "Setting both student names and student ids is not supported. Please use only student_ids";
					} else
					{
						worked = set_student_ids((List<XMLObjectPair>) fieldValue);
						studentsSet = true;
					}
				} else if ("teacher_group_ids".equals(fieldName))
				{
					// The group id fields have no guard and replace their set each time they
					// appear.
					worked = set_teacher_group_ids((List<XMLObjectPair>) fieldValue);
				} else if ("student_group_ids".equals(fieldName))
				{
					worked = set_student_group_ids((List<XMLObjectPair>) fieldValue);
				} else if ("teachers".equals(fieldName))
				{
					if (teachersSet)
					{
						worked = "Setting both teacher names and teacher ids is not supported. Please use only teacher_ids";
					} else
					{
						worked = set_teachers((List<XMLObjectPair>) fieldValue);
						teachersSet = true;
					}
				} else if ("meeting_times".equals(fieldName))
				{
					worked = set_meeting_times((List<XMLObjectPair>) fieldValue);
				} else if ("apple_tvs".equals(fieldName))
				{
					worked = set_apple_tvs((List<XMLObjectPair>) fieldValue);
				}

				// stop if any fail
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}

			} catch (Exception e)
			{
				worked = "Problem with class";
			}//try/catch

		}//for
		return worked;
	}

	/**
	 * These three testers look the id up through their helper and count it as existing only when
	 * the lookup returns an object.
	 */
	private static final IdExisterTester userValidator = new IdExisterTester()
	{
		@Override
		public boolean exists (String id)
		{
			return (UserHelper.getUserById(id) != null);
		}
	};
	private static final IdExisterTester deviceGroupValidator = new IdExisterTester()
	{
		@Override
		public boolean exists (String id)
		{
			return (MobileDeviceGroupHelper.getMobileDeviceGroupByID(id) != null);
		}
	};
	private static final IdExisterTester userGroupValidator = new IdExisterTester()
	{
		@Override
		public boolean exists (String id)
		{
			return (UserGroupHelper.getUserGroupById(id) != null);
		}
	};

	/**
	 * Converts a list of xml documents describing ids into a list of integers refering to local ids.
	 *
	 * @param fields - xml dom describing the list of ids
	 * @param idList - where to store the parsed ids
	 * @param idField - name of the field describing an id
	 * @param fieldType - The name this field is used for reporting errors
	 * @param idCheck the id checking set up the checks required to confirm the id
	 * @return an error message, or an empty string on success
	 */
	private String setListOfIds (List<XMLObjectPair> fields, Set<Integer> idList, String idField,
		String fieldType, IdExisterTester idCheck)
	{
		String worked = "";
		// Clears the set it was given, which is the class's own set, so a list that fails part way
		// leaves only the ids parsed before the failure.
		idList.clear();
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if (idField.equals(fieldName))
				{
					// The id is checked for existence before it is parsed, so a number with no
					// record is reported with its value, for example "Problem with list of student
					// ids, id=42".
					if (idCheck.exists((String) fieldValue))
					{
						idList.add(Integer.parseInt((String) fieldValue));
					} else
					{
						worked = "Problem with list of " + fieldType + ", " + idField + "=" + fieldValue;
					}
				} else
				{
					worked = "Problem with list of " + fieldType;
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with list of " + fieldType;
			}
		}
		return worked;
	}

	/**
	 * These five wrappers choose the target set, the field name, the error label and the tester;
	 * student and teacher ids are both checked against users.
	 */
	private String set_student_group_ids (List<XMLObjectPair> fieldValue)
	{
		return setListOfIds(fieldValue, getStudentJssUserGroupIds(), "id", "student group ids", userGroupValidator);
	}

	private String set_teacher_group_ids (List<XMLObjectPair> fieldValue)
	{
		return setListOfIds(fieldValue, getInstructorJssUserGroupIds(), "id", "teacher group ids", userGroupValidator);
	}

	private String set_student_ids (List<XMLObjectPair> fieldValue)
	{
		return setListOfIds(fieldValue, getStudentJssUserIds(), "id", "student ids", userValidator);
	}

	private String set_teacher_ids (List<XMLObjectPair> fieldValue)
	{
		return setListOfIds(fieldValue, getInstructorJssUserIds(), "id", "teacher ids", userValidator);
	}

	private String set_mobile_device_group_ids (List<XMLObjectPair> fieldValue)
	{
		return setListOfIds(fieldValue, getMobileDeviceGroupIds(), "id", "mobile device group ids", deviceGroupValidator);
	}

	public String set_mobile_device_group (List<XMLObjectPair> fields)
	{
		String worked = "";
		// -1 stands for "no id field given", so that name is only looked at when no id was sent.
		String id = "-1";
		String name = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			String fieldValue = (String) field.getSecond();
			if ("id".equals(fieldName))
			{
				id = fieldValue;
			} else if ("name".equals(fieldName))
			{
				name = fieldValue;
			}
		}
		MobileDeviceGroup mdg = null;
		if (!"-1".equals(id))
		{
			mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
		} else if (StringUtils.isNotBlank(name))
		{
			mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(name);
		}
		return worked;
	} //set_mobile_device_group

	/**
	 * Adds the sites of the classroom to the given object
	 *
	 * @param object the object the sites are added to
	 * @param classroom the classroom the sites are taken from
	 */
	private void addToSites (CRUDObject object, Classroom classroom)
	{
		// Add the default site for a classroom
		if (!classroom.getSite().equals(Site.NO_SITE))
		{
			SiteHelper.addSiteToObject(object, classroom.getSite().getID());
		}
		// Add other sites for a classroom
		for (Site site : classroom.getSites())
		{
			if (!site.equals(Site.NO_SITE))
			{
				SiteHelper.addSiteToObject(object, site.getID());
			}
		}
	}

	/**
	 * Set the classrooms students from the list
	 */
	public String set_students (List<XMLObjectPair> fields)
	{
		String worked = "";
		// The student set is emptied first, so the list replaces the old students rather than
		// adding to them.
		getStudentJssUserIds().clear();
		boolean refresh = false;
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("student".equals(fieldName))
				{
					User user = UserHelper.getUserByUsername((String) fieldValue);
					if (user == null)
					{
						user = new User();
						user.setName((String) fieldValue);
					}
					user.setSiteForEdit(getSite());
					// The user is saved before the class, so users saved before a later failing
					// entry stay saved.
					if (UserHelper.getInstance().saveNoRefresh(user))
					{
						refresh = true;
						addToSites(user, this);
						getStudentJssUserIds().add(user.getID());
					} else
					{
						worked = "Problem with list of students";
					}
				} else
				{
					worked = "Problem with list of students";
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with list of students";
			}
		}
		// The user refresh runs once for the whole list, and it still runs when a later entry
		// failed after an earlier save worked.
		if (refresh) //Since this was a save, make it work
		{
			UserHelper.triggerRefresh();
		}
		return worked;
	} //set_students

	/**
	 * Works like set_students for teachers, with "teacher" entries filling the instructor set.
	 */
	public String set_teachers (List<XMLObjectPair> fields)
	{
		String worked = "";
		getInstructorJssUserIds().clear();
		boolean refresh = false;
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("teacher".equals(fieldName))
				{
					User user = UserHelper.getUserByUsername((String) fieldValue);
					if (user == null)
					{
						user = new User();
						user.setName((String) fieldValue);
					}
					user.setSiteForEdit(getSite());
					if (UserHelper.getInstance().saveNoRefresh(user))
					{
						refresh = true; //trigger refresh later, to prevent multiple triggers
						addToSites(user, this);
						getInstructorJssUserIds().add(user.getID());
					} else
					{
						worked = "Problem with list of teachers";
					}
				} else
				{
					worked = "Problem with list of teachers";
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with list of teachers";
			}
		}
		if (refresh) //Since this was a save, make it work
		{
			UserHelper.triggerRefresh();
		}
		return worked;
	}

	public String set_meeting_times (List<XMLObjectPair> fields)
	{
		String worked = "";
		// The list is emptied first, so the given entries replace every existing meeting time;
		// fields with other names are skipped.
		getMeetingTimes().clear();

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("meeting_time".equals(fieldName))
				{
					worked = set_meeting_time((List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with meeting_times";
			}
		}
		return worked;
	} //set_meeting_times

	/**
	 * Sets the meeting times for this class
	 */
	public String set_meeting_time (List<XMLObjectPair> fields)
	{
		String worked = "";
		String days = "";
		String startTime = "";
		String endTime = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("days".equals(fieldName))
				{
					days = (String) fieldValue;
				} else if ("start_time".equals(fieldName))
				{
					startTime = (String) fieldValue;
				} else if ("end_time".equals(fieldName))
				{
					endTime = (String) fieldValue;
				}
			} catch (Exception e)
			{
				worked = "Problem with meeting_time";
			}
		}

		MeetingTime mt = new MeetingTime();
		// The entry is added before its values are parsed, so an entry that fails still stays in
		// the list with whatever was set.
		getMeetingTimes().add(mt);
		try
		{
			// A missing time is an empty string, which parseInt rejects, so the result is "Problem
			// with meeting time".
			int t = Integer.parseInt(startTime);
			// Splits minutes into hour and minute, for example 510 gives 8 and 30; a value of 1440
			// or more rolls into a later day and wraps the hour.
			GregorianCalendar start = new GregorianCalendar(0, 0, 0, t / 60, t % 60);
			t = Integer.parseInt(endTime);
			GregorianCalendar end = new GregorianCalendar(0, 0, 0, t / 60, t % 60);
			mt.setStartTime(start);
			mt.setEndTime(end);

			// An invalid range sets the message, but the days are still parsed and stored.
			if (!mt.meetingTimesAreValid())
			{
				worked = "Invalid Meeting Times";
			}

			// Days are matched by substrings of the upper-cased text, for example "M W F" gives
			// Monday, Wednesday and Friday, and "Th" gives Thursday.
			mt.setSunday(days.toUpperCase().indexOf("SU") != -1);
			mt.setMonday(days.toUpperCase().indexOf("M") != -1);
			// A lone "T" must be followed by a space or a tab to count as Tuesday, which keeps
			// "TH" from setting it; a "T" at the very end of the text also counts.
			mt.setTuesday(days.toUpperCase().indexOf("T ") != -1 || days
				.toUpperCase().indexOf("T\t") != -1 || days.toUpperCase().endsWith("T"));
			mt.setWednesday(days.toUpperCase().indexOf("W") != -1);
			mt.setThursday(days.toUpperCase().indexOf("TH") != -1);
			mt.setFriday(days.toUpperCase().indexOf("F") != -1);
			mt.setSaturday(days.toUpperCase().indexOf("SA") != -1);

		} catch (Exception e)
		{
			worked = "Problem with meeting time";
		}

		return worked;
	} //set_meeting_time

	/**
	 * Set all the apple_tvs for this class
	 */
	public String set_apple_tvs (List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if (!"size".equals(fieldName) && "apple_tv".equals(fieldName))
				{
					worked = set_apple_tv((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = "Problem with apple_tvs";
			}
		}
		return worked;
	}

	/**
	 * Search for the apple_tv using the first recognised key.
	 */
	public String set_apple_tv (List<XMLObjectPair> fields)
	{
		String worked = "";
		MobileDeviceShell md = null;
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("id".equals(fieldName))
				{
					md = AppleTVHelper.getDefaultInstance().getMobileDeviceByID(
						(String) fieldValue);
				} else if ("name".equals(fieldName))
				{
					md = AppleTVHelper.getDefaultInstance().getMobileDeviceByName(
						(String) fieldValue);
				} else if ("mac_address".equals(fieldName))
				{
					md = AppleTVHelper.getDefaultInstance().getMobileDeviceByMACAddress(
						(String) fieldValue);
				} else if ("serial_number".equals(fieldName))
				{
					md = AppleTVHelper.getDefaultInstance().getMobileDeviceBySerialNumber(
						(String) fieldValue);
				} else if ("udid".equals(fieldName))
				{
					md = AppleTVHelper.getDefaultInstance().getMobileDeviceByUDID(
						(String) fieldValue);
				} else if ("device_id".equals(fieldName))
				{
					md = AppleTVHelper.getAppleTVByDeviceID((String) fieldValue);
				} else
				{
					// Unrecognised keys are passed over so a later key can be used.
					continue;
				}
			} catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = "Problem during apple_tv search " + e;
				continue;
			}  //try/catch
			break;
		}  //for each apple_tv key
		// A failed match replaces any search error with this message; a found device adds its id
		// once.
		if (md == null)
		{
			worked = "Unable to match apple_tv ";
		} else
		{
			if (!getAppleTVIDs().contains(md.getID()))
			{
				getAppleTVIDs().add(md.getID());
			}
		}
		return worked;
	}

	public int getRosterClassId ()
	{
		return rosterClassId;
	}

	public void setRosterClassId (int rosterClassId)
	{
		this.rosterClassId = rosterClassId;
	}

	@Nullable
	public Integer getBeaconId ()
	{
		return beaconId;
	}

	/**
	 * Package-private, so only code in this package can change the beacon; null means no beacon.
	 */
	void setBeaconId (@Nullable Integer beaconId)
	{
		this.beaconId = beaconId;
	}

	/**
	 * Starts the classroom session by sending a device information command
	 * to every managed device of the class.
	 */
	public void start ()
	{
		jamfLog.debug("Starting classroom: " + this);
		for (int id : MobileDeviceHelper.getManagedMobileDeviceIDs(
			ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(this)))
		{
			jamfLog.trace("Get DeviceInfo for: " + id);
			// Every command is built as the iPhone type whatever the device is, and it is inserted
			// with a null second argument.
			CommandFactory.insertCommand(CommandFactory.createCommand(
				MDMCapableType.iPhone, MDMCommand.DeviceInformation, id), null);
		}
	}
}//Classroom
