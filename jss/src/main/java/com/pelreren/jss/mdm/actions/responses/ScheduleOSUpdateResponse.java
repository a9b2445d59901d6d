/*
 * Builds a ScheduleOSUpdate MDM command for one update. buildPlist puts an Updates array under
 * Command holding a single dict with the product key and install action given at construction.
 * getRequestType ties the action to ScheduleOSUpdate.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.ScheduleOSUpdateInstallAction;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

public class ScheduleOSUpdateResponse extends MDMResponsePlistAction {
	
	private String productKey;
	private ScheduleOSUpdateInstallAction installAction;

	public ScheduleOSUpdateResponse (String commandUUID, AppleMDMCapable device, String productKey, ScheduleOSUpdateInstallAction installAction) {
		super(commandUUID, device);
		this.productKey = productKey;
		this.installAction = installAction;
	}

	@Override
	public Plist buildPlist() {
		Plist plist = createPlistTemplate();
		Dict commandDict = plist.getDict().getDict("Command");
		ArrayListArray updatesArray = new ArrayListArray();
		commandDict.setArray("Updates", updatesArray);
		Dict updatesDict = new LinkedHashMapDict();
		updatesArray.addDict(updatesDict);
		// Plain put is used here rather than the typed setters used elsewhere; the product key is
		// stored as given, including null.
		updatesDict.put("ProductKey", productKey);
		// The install action is sent as its toString text, so installAction must be non-null or
		// this line throws NullPointerException.
		updatesDict.put("InstallAction", installAction.toString());		
		return plist;
	}

	@Override
	public MDMCommand getRequestType() {
		return MDMCommand.ScheduleOSUpdate;
	}

}
