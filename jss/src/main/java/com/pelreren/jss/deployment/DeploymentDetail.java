package com.pelreren.jss.deployment;

import java.util.GregorianCalendar;

/**
 * One device's state in the deployment of an object, as read from the event log: the device, its
 * user, when the event happened and the deployment status that event stands for.
 */
public class DeploymentDetail
{
	private int deviceId;
	private int deviceType;
	private String deviceName;
	private String deviceSerial;
	/**
	 * The calendar is stored and returned as the same instance, not copied, so a caller that
	 * changes it also changes this detail.
	 */
	private GregorianCalendar date;
	private DeploymentStatus deploymentStatus;
	private String username;

	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(int deviceId)
	{
		this.deviceId = deviceId;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getDeviceSerial()
	{
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial)
	{
		this.deviceSerial = deviceSerial;
	}

	public GregorianCalendar getDate()
	{
		return date;
	}

	public void setDate(GregorianCalendar date)
	{
		this.date = date;
	}

	public DeploymentStatus getDeploymentStatus()
	{
		return deploymentStatus;
	}

	public void setDeploymentStatus(DeploymentStatus deploymentStatus)
	{
		this.deploymentStatus = deploymentStatus;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}
}
