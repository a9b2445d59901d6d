/*
 * Builds one status per requested command ID. Commands found by MDMHelper are paired with app lock
 * info looked up by device ID. Any requested ID without a found command gets an empty status whose
 * APNs result is "Error".
 */
package com.pelreren.jss.client.communication.legacy.focus;

import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CasperFocusCommandStatusHelper
{
	public static Collection<CasperFocusCommandStatus> lookupCommandStatuses(List<Integer> commandIDs){
		Map<Integer, CasperFocusCommandStatus> commandStatusesByMdmCommandId = new HashMap<>();
		Map<Integer, MobileDeviceManagementCommand> mdmCommandsByDeviceId = MDMHelper.lookupCommandStatusesForCasperFocus(commandIDs);
		// The device-ID keys of the command map serve as the device IDs for the lock lookup.
		Map<Integer, AppLockInfo> appInstallationStatusByDeviceId = ClassroomHelper.getInstance().lookupAppLockInfo(mdmCommandsByDeviceId.keySet());
		for(MobileDeviceManagementCommand mdmc : mdmCommandsByDeviceId.values()){
			// Keyed by command ID, so the next loop can spot requested IDs that returned nothing.
			commandStatusesByMdmCommandId.put(mdmc.getID(), new CasperFocusCommandStatus(mdmc, appInstallationStatusByDeviceId.get(mdmc.getDeviceId())));
		}
		// For example, with IDs [5, 7] where only 5 is found, 7 gets a default status with ID -1
		// and result "Error".
		for(int commandId : commandIDs){
			if(commandStatusesByMdmCommandId.get(commandId) == null){
				CasperFocusCommandStatus stubbedErrorStatus = new CasperFocusCommandStatus();
				stubbedErrorStatus.setApnsResultStatus("Error");
				commandStatusesByMdmCommandId.put(commandId, stubbedErrorStatus);
			}
		}
		// Order follows the HashMap, not the input list, and a repeated input ID yields one entry.
		return commandStatusesByMdmCommandId.values();
	}
}
