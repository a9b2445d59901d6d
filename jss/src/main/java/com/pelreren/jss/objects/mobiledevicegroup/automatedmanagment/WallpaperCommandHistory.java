/*
 * Builds one DataTables-style JSON page listing the latest Wallpaper command for each device in a
 * single group. The column index and direction from the request are mapped through fixed switch
 * tables to SQL fragments, which are formatted into the select. The select then runs with the
 * group id, offset and limit bound as parameters. A count query with the same joins and filter
 * gives the total. Each row becomes a JSON object keyed by column index. The group id and request
 * are fixed at construction.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.utils.CrudObjectLinkGenerator;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperCommandHistory {

	private final Logger jamfLog = Logger.getLogger(WallpaperCommandHistory.class);
	/**
	 * Bound as the first parameter of both the page query and the count query.
	 */
	private int smartMobileGroupId;
	/**
	 * Used only when formatting each row's sent date through DateUtils.getDisplayDateTime.
	 */
	private HttpServletRequest request;

	public WallpaperCommandHistory(int smartMobileGroupId, HttpServletRequest request) {
		this.smartMobileGroupId = smartMobileGroupId;
		this.request = request;
	}

	public JSONObject getWallpaperCommandHistory(int offset, int limit, String orderBy, String orderDir) throws JSONException {
		// Column and direction are written into the SQL text instead of being bound. That is why
		// they come only from the fixed values in the two switch methods below.
		String orderByColumn = getOrderByColumn(orderBy);
		String orderByDir = getOrderByDir(orderDir);

		String selectSQL = getSelectSQL(orderByColumn, orderByDir);
		List<JSONObject> objects = DataSource.runSelect(
			selectSQL, jamfLog, getJSONHistoryObjects(), smartMobileGroupId, offset, limit);

		// The same count fills recordsTotal and recordsFiltered, because no search filter is
		// applied to either query.
		Integer numRecords = DataSource.runSelect(getCountSQL(), jamfLog, getNumRecords(), smartMobileGroupId);

		JSONObject datatablesResponse = new JSONObject();
		datatablesResponse.put("data", objects);
		datatablesResponse.put("recordsTotal", numRecords);
		datatablesResponse.put("recordsFiltered", numRecords);

		return datatablesResponse;
	}

	private String getOrderByColumn(String orderBy) {
		// A null orderBy throws NullPointerException in a String switch. Any unlisted value, for
		// example "7", sorts by device id, the same as "4".
		switch (orderBy) {
			case "0":
				return "device.display_name";
			case "1":
				return "command.apns_result_status";
			case "2":
				return "command.date_sent_epoch";
			case "3":
				return "icons.filename";
			case "4":
			default:
				return "device.mobile_device_id";
		}
	}

	private String getOrderByDir(String orderDir) {
		// Any casing of "desc" gives DESC. Every other value, including "asc" and unknown text,
		// gives ASC.
		switch (StringUtils.toLowerCase(orderDir)) {
			case "desc":
				return "DESC";
			case "asc":
			default:
				return "ASC";
		}
	}

	private String getSelectSQL(String orderByColumn, String orderByDir) {
		// The derived table max_command holds each device's latest Wallpaper date_sent_epoch.
		// Joining it back on device and date keeps that command row. The inner join to icons drops
		// commands without a matching icon. The two %s take the column and direction. "limit ?, ?"
		// takes offset then row count, so offset 20 and limit 10 return rows 21 to 30.
		final String SELECT_SQL = "select device.display_name,"
			+ "   command.apns_result_status,"
			+ "   command.date_sent_epoch,"
			+ "   icons.filename,"
			+ "   device.mobile_device_id "
			+ "from mobile_device_group_memberships membership"
			+ "   join mobile_devices_denormalized device"
			+ "     on membership.mobile_device_id = device.mobile_device_id"
			+ "   join mobile_device_management_commands command"
			+ "     on device.mobile_device_id = command.device_id"
			+ "   join ("
			+ "          select device_id, max(date_sent_epoch) as max_date"
			+ "          from mobile_device_management_commands"
			+ "          where command = 'Wallpaper'"
			+ "          group by device_id"
			+ "        ) max_command"
			+ "     on command.device_id = max_command.device_id"
			+ "     and command.date_sent_epoch = max_command.max_date"
			+ "   join icons"
			+ "     on command.profile_id = icons.icon_id "
			+ "where membership.mobile_device_group_id = ? "
			+ "order by %s %s "
			+ "limit ?, ?";
		return String.format(SELECT_SQL, orderByColumn, orderByDir);
	}

	private RsFunction<List<JSONObject>> getJSONHistoryObjects() {
		return new RsFunction<List<JSONObject>>() {
			@Override
			public List<JSONObject> apply(ResultSet rs) throws SQLException {
				// A JSONException on any row discards the rows already built. The exception is
				// logged at debug level and an empty list is returned.
				try
				{
					List<JSONObject> objs = Lists.newArrayList();

					while (rs.next()) {
						JSONObject history = getJsonHistoryObject(rs);
						objs.add(history);
					}

					return objs;
				} catch (JSONException e) {
					jamfLog.debug(e);
				}
				return Collections.emptyList();
			}
		};
	}

	/**
	 * Keys "0" to "3" are the datatables column indexes, matching getOrderByColumn. The device
	 * name is HTML-encoded before it is placed in the link markup, and the icon filename is
	 * HTML-encoded as well.
	 */
	private JSONObject getJsonHistoryObject(ResultSet rs) throws SQLException, JSONException {
		JSONObject history = new JSONObject();

		int id = rs.getInt("device.mobile_device_id");
		// DataTables uses DT_RowId as the id of the row's table element.
		history.put("DT_RowId", id);

		String deviceName = HTMLEncoding.encodeHTML(rs.getString("device.display_name"));
		String pathToDevice = CrudObjectLinkGenerator.getPathForCrudObject(
			MobileIOSDevice.class, new BasicNameValuePair("id", Integer.toString(id)));
		String linkToDevice = String.format("<a href='%s'>%s</a>", pathToDevice, deviceName);
		history.put("0", linkToDevice);

		String status = rs.getString("command.apns_result_status");
		// A null, empty or whitespace-only status is shown as "Pending".
		if (StringUtils.isBlank(status)) {
			status = "Pending";
		}
		history.put("1", status);

		GregorianCalendar cal = DateUtils.getGCFromEpoch(rs.getLong("command.date_sent_epoch"));
		history.put("2", DateUtils.getDisplayDateTime(cal, request, true));

		history.put("3", HTMLEncoding.encodeHTML(rs.getString("icons.filename")));

		return history;
	}

	private String getCountSQL() {
		// This must keep the same joins and WHERE clause as getSelectSQL, or the totals will not
		// match the rows that can be paged through.
		return "select count(1) as numRecords "
			+ "from mobile_device_group_memberships membership"
			+ "   join mobile_devices_denormalized device"
			+ "     on membership.mobile_device_id = device.mobile_device_id"
			+ "   join mobile_device_management_commands command"
			+ "     on device.mobile_device_id = command.device_id"
			+ "   join ("
			+ "          select device_id, max(date_sent_epoch) as max_date"
			+ "          from mobile_device_management_commands"
			+ "          where command = 'Wallpaper'"
			+ "          group by device_id"
			+ "        ) max_command"
			+ "     on command.device_id = max_command.device_id"
			+ "     and command.date_sent_epoch = max_command.max_date"
			+ "   join icons"
			+ "     on command.profile_id = icons.icon_id "
			+ "where membership.mobile_device_group_id = ? ";
	}

	private RsFunction<Integer> getNumRecords() {
		return new RsFunction<Integer>() {
			@Override
			public Integer apply(ResultSet rs) throws SQLException {
				// Falls back to 0 when the result has no row.
				if (rs.next()) {
					return rs.getInt("numRecords");
				}
				return 0;
			}
		};
	}
}
