package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

/**
 * gsonbean
 * Used when FetchProfileRequest is used
 * 
 */
public class ProfileBean extends DeviceEnrollmentProgramResponse {
	/**
	 * Every field name is the JSON key itself; Gson fills them by name, so a renamed field no
	 * longer reads its key.
	 */
	private String profile_name;
	private String url;
	/**
	 * Primitive booleans read as false when the key is missing, so "absent" cannot be told apart
	 * from "false".
	 */
	private boolean allow_pairing;
	private boolean is_supervised;
	private boolean is_multi_user;
	private boolean is_mandatory;
	private boolean is_mdm_removable;
	private String support_phone_number;
	/**
	 * Read and written as a plain string; nothing here interprets it.
	 */
	private String org_magic;
	/**
	 * Arrays stay null, not empty, when the key is missing; callers must check for null before
	 * iterating.
	 */
	private String[] anchor_certs;
	private String[] supervising_host_certs;
	/**
	 * Each entry is a setup item name passed through without checking.
	 */
	private String[] skip_setup_items;
	private String department;
	/**
	 * Device identifiers as plain strings, unlike DeviceBean objects in the fetch responses.
	 */
	private String[] devices;
	/**
	 * Also a primitive, so a missing key reads as false.
	 */
	private boolean await_device_configured;
	
	/**
	 * @return the profile_name
	 */
	public String getProfile_name() {
		return profile_name;
	}
	/**
	 * @param profile_name the profile_name to set
	 */
	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @return the allow_pairing
	 */
	public boolean isAllow_pairing() {
		return allow_pairing;
	}
	/**
	 * @param allow_pairing the allow_pairing to set
	 */
	public void setAllow_pairing(boolean allow_pairing) {
		this.allow_pairing = allow_pairing;
	}
	/**
	 * @return the is_supervised
	 */
	public boolean isIs_supervised() {
		return is_supervised;
	}
	/**
	 * @param is_supervised the is_supervised to set
	 */
	public void setIs_supervised(boolean is_supervised) {
		this.is_supervised = is_supervised;
	}
	/**
	 * @return the is_multi_user
	 */
	public boolean isIs_multi_user() {
		return is_multi_user;
	}
	/**
	 * @param is_multi_user the is_multi_user to set
	 */
	public void setIs_multi_user(boolean is_multi_user) {
		this.is_multi_user = is_multi_user;
	}
	/**
	 * @return the is_mandatory
	 */
	public boolean isIs_mandatory() {
		return is_mandatory;
	}
	/**
	 * @param is_mandatory the is_mandatory to set
	 */
	public void setIs_mandatory(boolean is_mandatory) {
		this.is_mandatory = is_mandatory;
	}
	/**
	 * @return the is_mdm_removable
	 */
	public boolean isIs_mdm_removable() {
		return is_mdm_removable;
	}
	/**
	 * @param is_mdm_removable the is_mdm_removable to set
	 */
	public void setIs_mdm_removable(boolean is_mdm_removable) {
		this.is_mdm_removable = is_mdm_removable;
	}
	/**
	 * @return the support_phone_number
	 */
	public String getSupport_phone_number() {
		return support_phone_number;
	}
	/**
	 * @param support_phone_number the support_phone_number to set
	 */
	public void setSupport_phone_number(String support_phone_number) {
		this.support_phone_number = support_phone_number;
	}
	/**
	 * @return the org_magic
	 */
	public String getOrg_magic() {
		return org_magic;
	}
	/**
	 * @param org_magic the org_magic to set
	 */
	public void setOrg_magic(String org_magic) {
		this.org_magic = org_magic;
	}
	/**
	 * @return the anchor_certs
	 */
	public String[] getAnchor_certs() {
		return anchor_certs;
	}
	/**
	 * @param anchor_certs the anchor_certs to set
	 */
	public void setAnchor_certs(String[] anchor_certs) {
		this.anchor_certs = anchor_certs;
	}
	/**
	 * @return the supervising_host_certs
	 */
	public String[] getSupervising_host_certs() {
		return supervising_host_certs;
	}
	/**
	 * @param supervising_host_certs the supervising_host_certs to set
	 */
	public void setSupervising_host_certs(String[] supervising_host_certs) {
		this.supervising_host_certs = supervising_host_certs;
	}
	/**
	 * @return the skip_setup_items
	 */
	public String[] getSkip_setup_items() {
		return skip_setup_items;
	}
	/**
	 * @param skip_setup_items the skip_setup_items to set
	 */
	public void setSkip_setup_items(String[] skip_setup_items) {
		this.skip_setup_items = skip_setup_items;
	}
	/**
	 * @return the department
	 */
	public String getDepartment() {
		return department;
	}
	/**
	 * @param department the department to set
	 */
	public void setDepartment(String department) {
		this.department = department;
	}
	/**
	 * @return the devices
	 */
	public String[] getDevices() {
		return devices;
	}
	/**
	 * @param devices the devices to set
	 */
	public void setDevices(String[] devices) {
		this.devices = devices;
	}
	/**
	 * @return the await_device_configured
	 */
	public boolean isAwait_device_configured() {
		return await_device_configured;
	}
	/**
	 * @param await_device_configured the await_device_configured to set
	 */
	public void setAwait_device_configured(boolean await_device_configured) {
		this.await_device_configured = await_device_configured;
	}
}
