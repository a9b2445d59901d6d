package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import java.util.Date;

/**
 * gsonbean
 * Used in FetchDevicesResponseBean and SyncDevicesResponseBean
 * 
 */
public class DeviceBean {
	/**
	 * Field names match the JSON keys one for one, so Gson fills them without annotations;
	 * renaming any field silently leaves it null.
	 */
	private String serial_number;
	private String description;
	private String model;
	private String color;
	private String asset_tag;
	
	private String profile_uuid;
	/**
	 * Date fields depend on the Gson instance's date handling; a response whose date format the
	 * parser does not accept fails the whole device list.
	 */
	private Date profile_assign_time;
	private Date profile_push_time;
	private String profile_status;
	
	private Date device_assigned_date;
	private String device_assigned_by;
	
	/**
	 * op_type and op_date are filled only by responses that report device operations; other
	 * responses leave them null.
	 */
	private String op_type;
	private Date op_date;
	
	@Override
	public String toString() {
		// Null fields print as "null", for example "[ABC] null null (null)" when only the serial
		// number is set.
		return "[" + serial_number + "] " + color + " " + model + " (" + description + ")";
	}

	/**
	 * @return the serial_number
	 */
	public String getSerial_number() {
		return serial_number;
	}

	/**
	 * @param serial_number the serial_number to set
	 */
	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @return the asset_tag
	 */
	public String getAsset_tag() {
		return asset_tag;
	}

	/**
	 * @param asset_tag the asset_tag to set
	 */
	public void setAsset_tag(String asset_tag) {
		this.asset_tag = asset_tag;
	}

	/**
	 * @return the profile_uuid
	 */
	public String getProfile_uuid() {
		return profile_uuid;
	}

	/**
	 * @param profile_uuid the profile_uuid to set
	 */
	public void setProfile_uuid(String profile_uuid) {
		this.profile_uuid = profile_uuid;
	}

	/**
	 * @return the profile_assign_time
	 */
	public Date getProfile_assign_time() {
		return profile_assign_time;
	}

	/**
	 * @param profile_assign_time the profile_assign_time to set
	 */
	public void setProfile_assign_time(Date profile_assign_time) {
		this.profile_assign_time = profile_assign_time;
	}

	/**
	 * @return the profile_status
	 */
	public String getProfile_status() {
		return profile_status;
	}

	/**
	 * @param profile_status the profile_status to set
	 */
	public void setProfile_status(String profile_status) {
		this.profile_status = profile_status;
	}

	/**
	 * @return the device_assigned_date
	 */
	public Date getDevice_assigned_date() {
		return device_assigned_date;
	}

	/**
	 * @param device_assigned_date the device_assigned_date to set
	 */
	public void setDevice_assigned_date(Date device_assigned_date) {
		this.device_assigned_date = device_assigned_date;
	}

	/**
	 * @return the profile_push_time
	 */
	public Date getProfile_push_time() {
		return profile_push_time;
	}

	/**
	 * @param profile_push_time the profile_push_time to set
	 */
	public void setProfile_push_time(Date profile_push_time) {
		this.profile_push_time = profile_push_time;
	}

	/**
	 * @return the device_assigned_by
	 */
	public String getDevice_assigned_by() {
		return device_assigned_by;
	}

	/**
	 * @param device_assigned_by the device_assigned_by to set
	 */
	public void setDevice_assigned_by(String device_assigned_by) {
		this.device_assigned_by = device_assigned_by;
	}

	/**
	 * @return the op_type
	 */
	public String getOp_type() {
		return op_type;
	}

	/**
	 * @param op_type the op_type to set
	 */
	public void setOp_type(String op_type) {
		this.op_type = op_type;
	}

	/**
	 * @return the op_date
	 */
	public Date getOp_date() {
		return op_date;
	}

	/**
	 * @param op_date the op_date to set
	 */
	public void setOp_date(Date op_date) {
		this.op_date = op_date;
	}
}
