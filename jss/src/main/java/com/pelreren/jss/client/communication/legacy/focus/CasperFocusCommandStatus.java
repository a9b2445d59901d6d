/*
 * A value object for one MDM command's delivery result plus the app installation status of its
 * device. It is filled either from a command and optional AppLockInfo, or left at its defaults by
 * the no-arg constructor.
 */
package com.pelreren.jss.client.communication.legacy.focus;

import com.pelreren.jss.objects.classroom.AppInstallationStatus;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

public class CasperFocusCommandStatus
{
	
	/**
	 * Stays -1 when the no-arg constructor is used, as for missing commands in the helper.
	 */
	private int ID = -1;
	private int mobileDeviceId = -1;
	
	private String apnsResultStatus = "";
	private int errorCode = -1;
	private String errorEnglishDescription = "";
	private String errorLocalizedDescription = "";
	
	/**
	 * UNKNOWN remains when appLockInfo is null or the no-arg constructor is used.
	 */
	private AppInstallationStatus appInstallationStatus = AppInstallationStatus.UNKNOWN;
	
	public CasperFocusCommandStatus(MobileDeviceManagementCommand mdmc, AppLockInfo appLockInfo){
		this.ID = mdmc.getID();
		this.mobileDeviceId = mdmc.getDeviceId();
		
		this.apnsResultStatus = mdmc.getApnsResultStatus();
		this.errorCode = mdmc.getErrorCode();
		this.errorEnglishDescription = mdmc.getErrorEnglishDescription();
		this.errorLocalizedDescription = mdmc.getErrorLocalizedDescription();
		
		if(appLockInfo != null){
			this.appInstallationStatus = appLockInfo.getInstallationStatus();
		}
	}
	
	public CasperFocusCommandStatus(){};
	
	public int getID(){
		return this.ID;
	}
	
	public int getMobileDeviceId(){
		return this.mobileDeviceId;
	}
	
	public String getApnsResultStatus(){
		return this.apnsResultStatus;
	}
	
	public int getErrorCode(){
		return this.errorCode;
	}
	
	public String getErrorEnglishDescription(){
		return this.errorEnglishDescription;
	}
	
	public String getErrorLocalizedDescription(){
		return this.errorLocalizedDescription;
	}
	
	/**
	 * The only setter; the helper uses it to mark commands it could not find as "Error".
	 */
	public void setApnsResultStatus(String status){
		this.apnsResultStatus = status;
	}
	
	/**
	 * Returns the installation status converted by AppInstallationStatus into its feedback value.
	 */
	public String getAppStatus(){
		return this.appInstallationStatus.getValueForCasperFocusFeedback();
	}

}
