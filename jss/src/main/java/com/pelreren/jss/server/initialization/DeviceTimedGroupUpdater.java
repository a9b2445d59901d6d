/*
 * Makes one pass over all smart computer groups and then all smart mobile device groups,
 * recomputing membership only for those marked time based. Each such group's search SQL is built
 * from its criteria and site, the matching IDs replace the group's members, and update(null) is
 * called on it. Nothing is queued or waited for; each call to run does one pass.
 */
package com.pelreren.jss.server.initialization;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;

import org.apache.log4j.Logger;

public class DeviceTimedGroupUpdater extends PriorityRunnable {

  private static final Logger jamfLog = Logger.getLogger(DeviceTimedGroupUpdater.class);

  @Override
  public void run() {
    jamfLog.debug("Updating time-based smart groups");
    List<ComputerGroup> computerGroups = ComputerGroupHelper.getSmartComputerGroups();
    for (ComputerGroup cg : computerGroups) {
      if (cg.isTimeBased()) {
        try {
          String sqlText = AdvancedComputerSearchHelper.buildSQL(cg.getCriteria(), true, cg.getSite(), 0);
          cg.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(sqlText));
          cg.update(null);
        } catch (AdvancedSearchException e) {
          jamfLog.error(e, e);
        }
      }
    }
    List<MobileDeviceGroup> mobileDeviceGroups = MobileDeviceGroupHelper.getSmartMobileDeviceGroups();
    for (MobileDeviceGroup mdg : mobileDeviceGroups) {
      if (mdg.isTimeBased()) {
        try {
          String sqlText = AdvancedMobileDeviceSearchHelper.buildSQL(mdg.getCriteria(), true, mdg.getSite(), 0);
          mdg.setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(sqlText));
          mdg.update(null);
        } catch (AdvancedSearchException e) {
          jamfLog.error(e, e);
        }
      }
    }
    jamfLog.debug("GroupUpdater complete");

  }

}
