/*
 * Builds and reads the time-limit part of a configuration profile payload: a daily computer-use
 * allowance in minutes for weekdays and weekends, and a nightly curfew for each, given as a start
 * time and an end time. appendXML writes the base payload keys, then the familyControlsEnabled
 * value, then a limits-list array only when that flag is true. The array holds one entry, whose
 * allowances and curfews are derived from the fields at the moment of writing. setLimits_list goes
 * the other way, turning a parsed array back into the same fields through calculateAllowances and
 * calculateCurfews.
 */
package com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Parental control time limits
 *
 */
@SuppressWarnings("serial")
public class ParentalControlTimeLimits extends Payload {

	/**
	 * The payload type. Fixed value.
	 */
	public static final String PayloadType = "com.apple.familycontrols.timelimits";

	/**
	 * Determines whether family controls are enabled for these settings.
	 * </br>When false, no limits-list is written to the configuration profile.
	 */
	private boolean familyControlsEnabled;
	/**
	 * When true, appendLimits writes an allowance entry for that part of the week: weekdays span
	 * day indexes 0 to 4, weekends 5 to 6.
	 */
	private boolean setLimitComputerUseWeekdays;
	private boolean setLimitComputerUseWeekends;
	/**
	 * When true, the matching start and end times are written as curfew pieces in
	 * CerfewDefaultData; when false, those days get no pieces.
	 */
	private boolean denyComputerUseWeekdays;
	private boolean denyComputerUseWeekends;
	/**
	 * Held in minutes but written as seconds (times 60) and read back with integer division by 60,
	 * so a stored 1830 seconds comes back as 30 minutes.
	 */
	private long weekdayTimeLimitMinutes;
	private long weekendTimeLimitMinutes;
	/**
	 * A curfew runs from the start time, across midnight, to the end time; it is written as two
	 * pieces, 00:00:00 to end and start to 23:59:59. These times must be non-null whenever the
	 * matching deny flag is true, because CerfewDefaultData calls toString on them.
	 */
	private ParentalControlTime weekdayStartDenyTime;
	private ParentalControlTime weekdayEndDenyTime;
	private ParentalControlTime weekendStartDenyTime;
	private ParentalControlTime weekendEndDenyTime;

	/**
	 * Constructor. Sets the default values
	 * </br>
	 */
	public ParentalControlTimeLimits() {
		// The description is empty here; setDefaults must run after super so every field has a
		// value before any XML is written.
		super(PayloadType, "Parental Controls: Time Limits", "");
		setDefaults();
	}

	/**
	 * Default values for the ParentalControlTimeLimits
	 * </br>familyControlsEnabled = false
	 * </br>setLimitComputerUseWeekdays = false
	 * </br>setLimitComputerUseWeekends = false
	 * </br>denyComputerUseWeekdays = false
	 * </br>denyComputerUseWeekends = false
	 * </br>weekdayTimeLimitMinutes = 30
	 * </br>weekendTimeLimitMinutes = 30
	 * </br>weekdayStartDenyTime = 9PM
	 * </br>weekdayEndDenyTime = 7AM
	 * </br>weekendStartDenyTime = 9PM
	 * </br>weekendEndDenyTime = 7AM
	 */
	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		familyControlsEnabled = false;
		setLimitComputerUseWeekdays = false;
		setLimitComputerUseWeekends = false;
		denyComputerUseWeekdays = false;
		denyComputerUseWeekends = false;

		// 30 minutes matches the first value offered by getAllowancesOptions.
		weekdayTimeLimitMinutes = 30;
		weekendTimeLimitMinutes = 30;

		// 9PM
		weekdayStartDenyTime = new ParentalControlTime(21, 0);
		// 7AM
		weekdayEndDenyTime = new ParentalControlTime(7, 0);
		// 9PM
		weekendStartDenyTime = new ParentalControlTime(21, 0);
		// 7AM
		weekendEndDenyTime = new ParentalControlTime(7, 0);
	}

	/**
	 * Constructor
	 * </br>
	 * @param description A description of this ParentalControlTimeLimits payload.
	 */
	public ParentalControlTimeLimits(String description) {
		super(PayloadType, "Parental Controls: Time Limits", description);
		setDefaults();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		// The base payload keys go first, so familyControlsEnabled and limits-list follow them
		// under the same parent.
		super.appendXMLParent(doc, parent);
		// familyControlsEnabled
		XMLFormatUtility.appendValue(familyControlsEnabled, "familyControlsEnabled", doc, parent);
		// limits-list
		appendLimits(doc, parent);
	}

	// appends the limits-list for configuration profile
	private void appendLimits(Document doc, Node parent) {
		// payloadarrays
		List<DefaultData> limitList = new ArrayList<DefaultData>();
		// specificLimits is the only entry ever added to limitList; its group is the whole
		// computer.
		DefaultData specificLimits = new DefaultData();

		// allowances
		List<DefaultData> allowances = new ArrayList<DefaultData>();
		// Example: with weekdayTimeLimitMinutes of 90, this writes fromDay 0, toDay 4 and
		// timeLimitSeconds 5400. The span value is always written as 0.
		if (setLimitComputerUseWeekdays) {
			DefaultData weekdayAllowance = new DefaultData();
			weekdayAllowance.put("fromDay", 0);
			weekdayAllowance.put("span", 0);
			weekdayAllowance.put("timeLimitSeconds", (60l * weekdayTimeLimitMinutes));
			weekdayAllowance.put("toDay", 4);
			allowances.add(weekdayAllowance);

		}
		// Weekend entry: fromDay 5 to toDay 6, using weekendTimeLimitMinutes times 60.
		if (setLimitComputerUseWeekends) {
			DefaultData weekendAllowance = new DefaultData();
			weekendAllowance.put("fromDay", 5);
			weekendAllowance.put("span", 0);
			weekendAllowance.put("timeLimitSeconds", (60l * weekendTimeLimitMinutes));
			weekendAllowance.put("toDay", 6);
			allowances.add(weekendAllowance);
		}
		// With neither flag set, the allowances key is left out entirely, while allowancesActive
		// is still written as true.
		if (setLimitComputerUseWeekdays || setLimitComputerUseWeekends) {
			specificLimits.put("allowances", allowances);
		}

		// allowancesActive
		specificLimits.put("allowancesActive", true);
		// groupID
		specificLimits.put("groupID", "__COMPUTER__");
		// itemType
		specificLimits.put("itemType", "com.apple.familycontrols.timelimits.computer");
		// name
		specificLimits.put("name", "Computer");

		// curfews
		DefaultData cerfews = this.new CerfewDefaultData();
		// CerfewDefaultData reads the deny flags and times when it is constructed, so the curfews
		// reflect the field values at the time appendXML is called.
		specificLimits.put("curfews", cerfews);
		limitList.add(specificLimits);

		// The whole structure is built even when disabled, but it is only attached when
		// familyControlsEnabled is true; otherwise nothing follows the flag value.
		if (familyControlsEnabled) {
			// limits_list key
			Element key = doc.createElement("key");
			// The key element is appended before its array sibling, so the reader can pair the
			// name limits-list with the value that follows it.
			Text text = doc.createTextNode("limits-list");
			key.appendChild(text);
			parent.appendChild(key);

			// limits_list array
			Element arrayKey = doc.createElement("array");
			parent.appendChild(arrayKey);

			for (DefaultData dd : limitList) {
				dd.appendXML(doc, arrayKey);
			}
		}
	}

	@Override
	public void fromXML(Node parent) {
		// Reading is delegated to the base class, which receives this instance as the target.
		super.fromXML(parent, this);
	}

	/**
	 * @return the familyControlsEnabled
	 */
	public boolean isFamilyControlsEnabled() {
		return familyControlsEnabled;
	}

	/**
	 * @param familyControlsEnabled the familyControlsEnabled to set
	 */
	public void setFamilyControlsEnabled(boolean familyControlsEnabled) {
		this.familyControlsEnabled = familyControlsEnabled;
	}

	/**
	 * setEnforceLimits and enforcesLimits are aliases for the familyControlsEnabled setter and
	 * getter.
	 */
	public void setEnforceLimits(boolean enforceLimits) {
		this.setFamilyControlsEnabled(enforceLimits);
	}

	public boolean enforcesLimits() {
		return this.isFamilyControlsEnabled();
	}

	/**
	 * @return the setLimitComputerUseWeekdays
	 */
	public boolean isSetLimitComputerUseWeekdays() {
		return setLimitComputerUseWeekdays;
	}

	/**
	 * @param setLimitComputerUseWeekdays the setLimitComputerUseWeekdays to set
	 */
	public void setSetLimitComputerUseWeekdays(boolean setLimitComputerUseWeekdays) {
		this.setLimitComputerUseWeekdays = setLimitComputerUseWeekdays;
	}

	/**
	 * @return the setLimitComputerUseWeekends
	 */
	public boolean isSetLimitComputerUseWeekends() {
		return setLimitComputerUseWeekends;
	}

	/**
	 * @param setLimitComputerUseWeekends the setLimitComputerUseWeekends to set
	 */
	public void setSetLimitComputerUseWeekends(boolean setLimitComputerUseWeekends) {
		this.setLimitComputerUseWeekends = setLimitComputerUseWeekends;
	}

	/**
	 * @return the weekdayTimeLimitMinutes
	 */
	public long getWeekdayTimeLimitMinutes() {
		return weekdayTimeLimitMinutes;
	}

	/**
	 * @param weekdayTimeLimitMinutes the weekdayTimeLimitMinutes to set
	 */
	public void setWeekdayTimeLimitMinutes(long weekdayTimeLimitMinutes) {
		this.weekdayTimeLimitMinutes = weekdayTimeLimitMinutes;
	}

	/**
	 * @return the weekendTimeLimitMinutes
	 */
	public long getWeekendTimeLimitMinutes() {
		return weekendTimeLimitMinutes;
	}

	/**
	 * @param weekendTimeLimitMinutes the weekendTimeLimitMinutes to set
	 */
	public void setWeekendTimeLimitMinutes(long weekendTimeLimitMinutes) {
		this.weekendTimeLimitMinutes = weekendTimeLimitMinutes;
	}

	/**
	 * @return the weekdayStartDenyTime
	 */
	public ParentalControlTime getWeekdayStartDenyTime() {
		return weekdayStartDenyTime;
	}

	/**
	 * @param weekdayStartDenyTime the weekdayStartDenyTime to set
	 */
	public void setWeekdayStartDenyTime(ParentalControlTime weekdayStartDenyTime) {
		this.weekdayStartDenyTime = weekdayStartDenyTime;
	}

	/**
	 * @return the weekdayEndDenyTime
	 */
	public ParentalControlTime getWeekdayEndDenyTime() {
		return weekdayEndDenyTime;
	}

	/**
	 * @param weekdayEndDenyTime the weekdayEndDenyTime to set
	 */
	public void setWeekdayEndDenyTime(ParentalControlTime weekdayEndDenyTime) {
		this.weekdayEndDenyTime = weekdayEndDenyTime;
	}

	/**
	 * @return the weekendStartDenyTime
	 */
	public ParentalControlTime getWeekendStartDenyTime() {
		return weekendStartDenyTime;
	}

	/**
	 * @param weekendStartDenyTime the weekendStartDenyTime to set
	 */
	public void setWeekendStartDenyTime(ParentalControlTime weekendStartDenyTime) {
		this.weekendStartDenyTime = weekendStartDenyTime;
	}

	/**
	 * @return the weekendEndDenyTime
	 */
	public ParentalControlTime getWeekendEndDenyTime() {
		return weekendEndDenyTime;
	}

	/**
	 * @param weekendEndDenyTime the weekendEndDenyTime to set
	 */
	public void setWeekendEndDenyTime(ParentalControlTime weekendEndDenyTime) {
		this.weekendEndDenyTime = weekendEndDenyTime;
	}

	/**
	 * Sets both weekday curfew ends in one call; nothing checks how start and end relate or
	 * whether either is null.
	 */
	public void setWeekdayDenyTime(ParentalControlTime start, ParentalControlTime end) {
		this.setWeekdayStartDenyTime(start);
		this.setWeekdayEndDenyTime(end);
	}

	public void setWeekendDenyTime(ParentalControlTime start, ParentalControlTime end) {
		this.setWeekendStartDenyTime(start);
		this.setWeekendEndDenyTime(end);
	}

	/**
	 * @return the denyComputerUseWeekdays
	 */
	public boolean isDenyComputerUseWeekdays() {
		return denyComputerUseWeekdays;
	}

	/**
	 * @param denyComputerUseWeekdays the denyComputerUseWeekdays to set
	 */
	public void setDenyComputerUseWeekdays(boolean denyComputerUseWeekdays) {
		this.denyComputerUseWeekdays = denyComputerUseWeekdays;
	}

	/**
	 * @return the denyComputerUseWeekends
	 */
	public boolean isDenyComputerUseWeekends() {
		return denyComputerUseWeekends;
	}

	/**
	 * @param denyComputerUseWeekends the denyComputerUseWeekends to set
	 */
	public void setDenyComputerUseWeekends(boolean denyComputerUseWeekends) {
		this.denyComputerUseWeekends = denyComputerUseWeekends;
	}

	/**
	 * Each child node is wrapped in a DefaultData, and children that give no keys are skipped.
	 * Only the allowances and curfews keys are used; groupID, name and the other keys are ignored.
	 * If several entries are present, later ones overwrite fields set by earlier ones.
	 */
	public void setLimits_list(Node n) {
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			DefaultData dd = new DefaultData(nl.item(i));
			if (!dd.keySet().isEmpty()) {
				// allowances
				if (dd.get("allowances") != null) {
					// Unchecked cast; a value of a different type under allowances throws
					// ClassCastException.
					calculateAllowances((List<DefaultData>) dd.get("allowances"));
				}
				// curfews
				if (dd.get("curfews") != null) {
					calculateCurfews((DefaultData) dd.get("curfews"));
				}
			}
		}
	}

	/**
	 * Only the tuesday and saturday lists are read, standing in for weekdays and weekends, which
	 * matches how CerfewDefaultData writes them. A piece starting at "00:00:00" supplies the end
	 * time, and a piece ending at "23:59:59" supplies the start time. For example, pieces {start
	 * "00:00:00", end "07:00:00"} and {start "21:00:00", end "23:59:59"} set the deny flag and
	 * both times. A missing or empty list clears the flag. A non-empty list with no matching piece
	 * leaves the flag unchanged.
	 */
	private void calculateCurfews(DefaultData object) {
		// tuesday stands for all weekdays, saturday for the weekend
		List<DefaultData> tuesday = (List<DefaultData>) object.get("tuesday");
		if (tuesday != null && !tuesday.isEmpty()) {
			for (DefaultData data : tuesday) {
				if (data.get("start") != null && data.get("start").equals("00:00:00")) {
					String end = (String) data.get("end");
					if (end != null) {
						denyComputerUseWeekdays = true;
						weekdayEndDenyTime = new ParentalControlTime(end);
					}
				} else if (data.get("end") != null && data.get("end").equals("23:59:59")) {
					String start = (String) data.get("start");
					if (start != null) {
						denyComputerUseWeekdays = true;
						weekdayStartDenyTime = new ParentalControlTime(start);
					}
				}
			}
		} else {
			denyComputerUseWeekdays = false;
		}

		List<DefaultData> saturday = (List<DefaultData>) object.get("saturday");
		if (saturday != null && !saturday.isEmpty()) {
			for (DefaultData data : saturday) {
				if (data.get("start") != null && data.get("start").equals("00:00:00")) {
					String end = (String) data.get("end");
					if (end != null) {
						denyComputerUseWeekends = true;
						weekendEndDenyTime = new ParentalControlTime(end);
					}
				} else if (data.get("end") != null && data.get("end").equals("23:59:59")) {
					String start = (String) data.get("start");
					if (start != null) {
						denyComputerUseWeekends = true;
						weekendStartDenyTime = new ParentalControlTime(start);
					}
				}
			}
		} else {
			denyComputerUseWeekends = false;
		}
	}

	/**
	 * Entries are matched only by fromDay: 0 means weekdays, 5 means weekends, and any other value
	 * is ignored. Flags are only ever set to true here, so a flag already true stays true when the
	 * list holds no entry for it.
	 */
	private void calculateAllowances(List<DefaultData> object) {
		for (DefaultData dd : object) {
			// The casts assume DefaultData parses integers as Long; any other type throws
			// ClassCastException.
			Long fromDay = (Long) dd.get("fromDay");
			if (fromDay != null) {
				// weekday
				if (fromDay.longValue() == 0) {
					setLimitComputerUseWeekdays = true;
					Long time = (Long) dd.get("timeLimitSeconds");
					if (time != null) {
						weekdayTimeLimitMinutes = (time / 60);
					}
				}
				// weekends
				else if (fromDay.longValue() == 5) {
					setLimitComputerUseWeekends = true;
					Long time = (Long) dd.get("timeLimitSeconds");
					if (time != null) {
						weekendTimeLimitMinutes = (time / 60);
					}
				}
			}
		}
	}

	/**
	 * cerfew mapped data
	 */
	private class CerfewDefaultData extends DefaultData {
		private static final long serialVersionUID = 1L;

		public CerfewDefaultData() {
			// Each overnight curfew is split at midnight across two days. Monday to Thursday carry
			// both weekday pieces. Friday carries the weekday morning piece and the weekend
			// evening piece. Saturday carries both weekend pieces. Sunday carries the weekend
			// morning piece and the weekday evening piece that leads into Monday. Every day key is
			// written, with an empty list when it has no pieces.
			String[] days = new String[] { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };
			for (String day : days) {
				List<DefaultData> times = new ArrayList<DefaultData>();
				if (day.equals("monday") || day.equals("tuesday") || day.equals("wednesday") || day.equals("thursday")) {
					if (denyComputerUseWeekdays) {
						DefaultData firstTime = new DefaultData();
						firstTime.put("end", weekdayEndDenyTime.toString());
						firstTime.put("start", "00:00:00");
						times.add(firstTime);

						DefaultData secondTime = new DefaultData();
						secondTime.put("end", "23:59:59");
						secondTime.put("start", weekdayStartDenyTime.toString());
						times.add(secondTime);
					}
				} else if (day.equals("saturday")) {
					if (denyComputerUseWeekends) {
						DefaultData firstTime = new DefaultData();
						firstTime.put("end", weekendEndDenyTime.toString());
						firstTime.put("start", "00:00:00");
						times.add(firstTime);

						DefaultData secondTime = new DefaultData();
						secondTime.put("end", "23:59:59");
						secondTime.put("start", weekendStartDenyTime.toString());
						times.add(secondTime);
					}
				} else if (day.equals("friday")) {
					if (denyComputerUseWeekends) {
						DefaultData secondTime = new DefaultData();
						secondTime.put("end", "23:59:59");
						secondTime.put("start", weekendStartDenyTime.toString());
						times.add(secondTime);
					}

					if (denyComputerUseWeekdays) {
						DefaultData firstTime = new DefaultData();
						firstTime.put("end", weekdayEndDenyTime.toString());
						firstTime.put("start", "00:00:00");
						times.add(firstTime);
					}
				} else if (day.equals("sunday")) {
					if (denyComputerUseWeekends) {
						DefaultData firstTime = new DefaultData();
						firstTime.put("end", weekendEndDenyTime.toString());
						firstTime.put("start", "00:00:00");
						times.add(firstTime);
					}
					if (denyComputerUseWeekdays) {
						DefaultData secondTime = new DefaultData();
						secondTime.put("end", "23:59:59");
						secondTime.put("start", weekdayStartDenyTime.toString());
						times.add(secondTime);
					}
				}
				// put is called on this map itself, so each day name becomes a key of the curfews
				// value.
				this.put(day, times);
			}
		}
	}

	/**
	 * Returns a new list on each call of 16 choices, from 30 to 480 minutes in 30-minute steps,
	 * each value in minutes paired with a display label.
	 */
	public List<Pair<Long, String>> getAllowancesOptions() {
		List<Pair<Long, String>> options = new ArrayList<Pair<Long, String>>();
		options.add(new Pair<Long, String>(30l, "30 minutes"));
		options.add(new Pair<Long, String>(60l, "1 hour"));
		options.add(new Pair<Long, String>(90l, "1 hour and 30 minutes"));
		options.add(new Pair<Long, String>(120l, "2 hours"));
		options.add(new Pair<Long, String>(150l, "2 hours and 30 minutes"));
		options.add(new Pair<Long, String>(180l, "3 hours"));
		options.add(new Pair<Long, String>(210l, "3 hours and 30 minutes"));
		options.add(new Pair<Long, String>(240l, "4 hours"));
		options.add(new Pair<Long, String>(270l, "4 hours and 30 minutes"));
		options.add(new Pair<Long, String>(300l, "5 hours"));
		options.add(new Pair<Long, String>(330l, "5 hours and 30 minutes"));
		options.add(new Pair<Long, String>(360l, "6 hours"));
		options.add(new Pair<Long, String>(390l, "6 hours and 30 minutes"));
		options.add(new Pair<Long, String>(420l, "7 hours"));
		options.add(new Pair<Long, String>(450l, "7 hours and 30 minutes"));
		options.add(new Pair<Long, String>(480l, "8 hours"));
		return options;
	}
}
