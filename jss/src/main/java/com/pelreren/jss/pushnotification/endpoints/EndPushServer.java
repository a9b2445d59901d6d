/*
 * Push servers an endpoint may use, each carrying an identifier string equal to its constant name.
 */
package com.pelreren.jss.pushnotification.endpoints;

public enum EndPushServer {
    GCM("GCM"),
    APNS("APNS");
    
	private String serverIdentifier;
	
	private EndPushServer(String identifier){
		serverIdentifier = identifier;
	}
	
	public String getServerIdentifier(){
		return serverIdentifier;
	}
}
