/*
 * Holds per-command options, such as lock message and phone number, user-deletion settings, retry
 * count and OS-update install action. One shared Gson instance converts them to and from JSON.
 * Gson builds objects through the implicit no-argument constructor, so keys missing from the
 * stored JSON keep the field initialisers' defaults. Custom type adapters are registered for
 * String, Boolean and Integer.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MDMCommandAttributes
{
	public String serialize()
	{
		// Gson skips static fields by default, so the shared gson is not written out. Every
		// instance field, including the retry count, is.
		return gson.toJson(this);
	}

	public static MDMCommandAttributes deserialize(String jsonData)
	{
		// For a null string Gson returns null instead of throwing, and MDMCommandAttributeHelper
		// checks for that before using the result. Malformed JSON throws, and that helper catches
		// it.
		return gson.fromJson(jsonData, MDMCommandAttributes.class);
	}


	private String iosDeviceLockMessage = "";
	public String getIosDeviceLockMessage()
	{
		return iosDeviceLockMessage;
	}
	public void setIosDeviceLockMessage(String iosDeviceLockMessage)
	{
		this.iosDeviceLockMessage = iosDeviceLockMessage;
	}

	private String iosDeviceLockPhoneNumber = "";
	public String getIosDeviceLockPhoneNumber()
	{
		return iosDeviceLockPhoneNumber;
	}
	public void setIosDeviceLockPhoneNumber(String iosDeviceLockPhoneNumber)
	{
		this.iosDeviceLockPhoneNumber = iosDeviceLockPhoneNumber;
	}

	private String casperFocusTransitionState = "";
	public void setCasperFocusTransitionState(String casperFocusTransitionState)
	{
		this.casperFocusTransitionState = casperFocusTransitionState;
	}
	public String getCasperFocusTransitionState()
	{
		return this.casperFocusTransitionState;
	}

	private String casperFocusEyesUpState = "";
	public String getCasperFocusEyesUpState()
	{
		return casperFocusEyesUpState;
	}

	public void setCasperFocusEyesUpState(String casperFocusEyesUpState)
	{
		this.casperFocusEyesUpState = casperFocusEyesUpState;
	}

	private String casperFocusEyesUpMessage = "";
	public String getCasperFocusEyesUpMessage()
	{
		return casperFocusEyesUpMessage;
	}

	public void setCasperFocusEyesUpMessage(String casperFocusEyesUpMessage)
	{
		this.casperFocusEyesUpMessage = casperFocusEyesUpMessage;
	}

	private boolean clearActivationLock = false;
	public boolean isClearActivationLock()
	{
		return clearActivationLock;
	}
	public void setClearActivationLock(boolean clearActivationLock)
	{
		this.clearActivationLock = clearActivationLock;
	}

	/**
	 * MDMCommandAttributeHelper.incrementCommandRetryCount raises this and saves it together with
	 * the rest of the object.
	 */
	private int commandRetryCount = 0;
	public int getCommandRetryCount()
	{
		return commandRetryCount;
	}
	public void setCommandRetryCount(int commandRetryCount)
	{
		this.commandRetryCount = commandRetryCount;
	}

	private String eduHash = "";
	public String getEduHash()
	{
		return eduHash;
	}

	public void setEduHash(String eduHash)
	{
		this.eduHash = eduHash;
	}

	private String deleteUserName = "";
	public String getDeleteUserName()
	{
		return deleteUserName;
	}

	public void setDeleteUserName(String deleteUserName)
	{
		this.deleteUserName = deleteUserName;
	}

	private boolean deleteUserForce = false;
	public boolean isDeleteUserForce()
	{
		return deleteUserForce;
	}

	public void setDeleteUserForce(boolean deleteUserForce)
	{
		this.deleteUserForce = deleteUserForce;
	}


	/**
	 * Stored as the enum's numeric id, so the JSON holds a plain int. The getter maps it back with
	 * getFromId.
	 */
	private int osUpdateInstallAction = ScheduleOSUpdateInstallAction.Default.getId();
	public ScheduleOSUpdateInstallAction getOsUpdateInstallAction()
	{
		return ScheduleOSUpdateInstallAction.getFromId(osUpdateInstallAction);
	}
	public void setOsUpdateInstallAction(ScheduleOSUpdateInstallAction osUpdateInstallAction)
	{
		this.osUpdateInstallAction = osUpdateInstallAction.getId();
	}

	private static Gson gson = new GsonBuilder()
			.registerTypeAdapter(String.class, new EmptyStringTypeAdapter())
			.registerTypeAdapter(Boolean.class, new FalseBooleanTypeAdapter())
			.registerTypeAdapter(Integer.class, new ZeroIntegerTypeAdapter())
			.create();
}
