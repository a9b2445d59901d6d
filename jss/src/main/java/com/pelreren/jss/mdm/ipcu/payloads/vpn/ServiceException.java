/*
 * Pairs a service name with an action as a DefaultData map under the keys ServiceName and Action,
 * for the service exceptions that AlwaysOn keeps and writes. The Node and DefaultData constructors
 * replace a missing or null value with an empty string, so both keys exist after those paths.
 * AIRPRINT and VOICEMAIL supply the two service names defined here.
 */
package com.pelreren.jss.mdm.ipcu.payloads.vpn;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

public class ServiceException extends DefaultData {
	
	private static final long serialVersionUID = 232811966910852305L;
	
	public static final String AIRPRINT = "AirPrint";
	public static final String VOICEMAIL = "VoiceMail";
	
	public ServiceException() {
		this.put("ServiceName", "");
		this.put("Action", "");
	}
	
	public ServiceException(String ServiceName, String Action) {
		this.put("ServiceName", ServiceName);
		this.put("Action", Action);
	}
	
	public ServiceException(Node n) {
		this(new DefaultData(n));
		
		if (this.getServiceName() == null) {
			this.put("ServiceName", "");
		}
		
		if (this.getAction() == null) {
			this.put("Action", "");
		}
	}
	
	public ServiceException(DefaultData data) {
		this.put("ServiceName", data.get("ServiceName"));
		this.put("Action", data.get("Action"));
		
		if (this.getServiceName() == null) {
			this.put("ServiceName", "");
		}
		
		if (this.getAction() == null) {
			this.put("Action", "");
		}
	}
	
	public String getServiceName() {
		return (String) this.get("ServiceName");
	}
	
	public void setServiceName(String ServiceName) {
		this.put("ServiceName", ServiceName);
	}
	
	public String getAction() {
		return (String) this.get("Action");
	}
	
	public void setAction(String Action) {
		this.put("Action", Action);
	}
	
}
