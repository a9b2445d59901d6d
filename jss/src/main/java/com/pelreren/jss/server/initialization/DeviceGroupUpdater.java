/*
 * Recalculates membership of smart computer and mobile device groups in a run loop while callers
 * block until their request has been handled. Each requestUpdate call queues an UpdateListener
 * holding the inventory fields of interest and waits on its semaphore. run takes every pending
 * listener as one batch and splits their fields by which kind of smart group uses them. It
 * rebuilds only the groups whose criteria mention one of those fields, then releases every
 * listener in the batch. Many concurrent requests can therefore be served by a single pass.
 */
package com.pelreren.jss.server.initialization;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public class DeviceGroupUpdater extends PriorityRunnable {

  private static final Logger jamfLog = Logger.getLogger(DeviceGroupUpdater.class);
  public static final int NUM_EXECUTORS = 2;
  /**
   * Unbounded and shared by every instance; requesters add to it and run drains it.
   */
  private static LinkedBlockingQueue<UpdateListener> notify = new LinkedBlockingQueue<UpdateListener>();

  @Override
  public void run() {
    while (!Thread.currentThread().isInterrupted()) {
      List<UpdateListener> tmpCollection = new ArrayList<UpdateListener>();
      try {
        // take blocks until at least one request is waiting. The poll loop then drains whatever
        // else is queued without blocking, so requests arriving during a pass are all handled by
        // the next one.
        UpdateListener tmp = notify.take();
        tmpCollection.add(tmp);
        tmp = notify.poll();
        while (tmp != null) {
          tmpCollection.add(tmp);
          tmp = notify.poll();
        }
        jamfLog.debug("Updating smart groups");
        Set<ReconField> computerReconFields = new HashSet<ReconField>();
        Set<ReconField> mobileDeviceReconFields = new HashSet<ReconField>();
        // Example: if a requestUpdate(Computer) and a requestUpdate(MobileDevice) are queued
        // together, both field lists are merged here. Each caller is released after one pass over
        // both group kinds.
        for (UpdateListener ul : tmpCollection) {
          for (ReconField rf : ul.getReconFields()) {
            // A field flagged for both kinds lands in both sets.
            if (rf.getUseForSmartGroups()) {
              computerReconFields.add(rf);
            }
            if (rf.getUseForSmartMobileDeviceGroups()) {
              mobileDeviceReconFields.add(rf);
            }
          }
        }

        // Update computer groups
        List<ComputerGroup> computerGroups = ComputerGroupHelper.getSmartComputerGroups();
        // If no collected field is flagged for computer smart groups, the set is empty and no
        // computer group is rebuilt.
        List<ComputerGroup> computerGroupsToUpdate = getComputerGroupsWithFields(computerGroups, computerReconFields);
        for (ComputerGroup cg : computerGroupsToUpdate) {
          try {
            // A failed search for one group is logged and the loop continues with the next group.
            String sqlText = AdvancedComputerSearchHelper.buildSQL(cg.getCriteria(), true, cg.getSite(), 0);
            cg.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(sqlText));
            cg.update(null);
          } catch (AdvancedSearchException e) {
            jamfLog.error(e, e);
          }
        }
        // Update mobile device groups
        List<MobileDeviceGroup> mobileDeviceGroups = MobileDeviceGroupHelper.getSmartMobileDeviceGroups();
        List<MobileDeviceGroup> mobileDeviceGroupsToUpdate = getMobileDeviceGroupsWithFields(mobileDeviceGroups, mobileDeviceReconFields);
        for (MobileDeviceGroup mdg : mobileDeviceGroupsToUpdate) {
          try {
            String sqlText = AdvancedMobileDeviceSearchHelper.buildSQL(mdg.getCriteria(), true, mdg.getSite(), 0);
            mdg.setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(sqlText));
            mdg.update(null);
          } catch (AdvancedSearchException e) {
            jamfLog.error(e, e);
          }
        }
        // Each requester blocks on its semaphore until this runs; an unchecked exception from the
        // update work is caught below so they are still released.
        release(tmpCollection);
      } catch (InterruptedException e) {
        jamfLog.error("Interrupted while waiting for update requests - " + e.toString());
        jamfLog.debug("Interrupted while waiting for update requests", e);
        release(tmpCollection);
        // Restoring the interrupt flag ends the while loop after the batch's waiters have been
        // released.
        Thread.currentThread().interrupt();
      } catch (RuntimeException e) {
        jamfLog.error(e, e);
        release(tmpCollection);
      }
    }
  }

  private List<MobileDeviceGroup> getMobileDeviceGroupsWithFields(List<MobileDeviceGroup> mobileDeviceGroups, Set<ReconField> mobileDeviceReconFields) {
    List<MobileDeviceGroup> filtered = new ArrayList<MobileDeviceGroup>();
    for (MobileDeviceGroup mdg : mobileDeviceGroups) {
      if (hasCriteria(mdg.getCriteria(), mobileDeviceReconFields)) {
        filtered.add(mdg);
      }
    }
    return filtered;

  }

  private List<ComputerGroup> getComputerGroupsWithFields(List<ComputerGroup> computerGroups, Set<ReconField> computerReconFields) {
    List<ComputerGroup> filtered = new ArrayList<ComputerGroup>();
    for (ComputerGroup cg : computerGroups) {
      if (hasCriteria(cg.getCriteria(), computerReconFields)) {
        filtered.add(cg);
      }
    }
    return filtered;

  }

  /**
   * True when any field in the set appears in the group's criteria list, compared with
   * ReconField's equals; an empty set always gives false.
   */
  private boolean hasCriteria(List<ReconField> criteria, Set<ReconField> computerReconFields) {
    for (ReconField rf : computerReconFields) {
      if (criteria.contains(rf)) {
        return true;
      }
    }
    return false;
  }

  private void release(List<UpdateListener> tmpCollection) {
    for (UpdateListener ul : tmpCollection) {
      ul.getSemaphore().release();
    }
  }

  private static class UpdateListener {

    /**
     * Starts with no permits, so acquire in waitForUpdate blocks until run releases this listener
     * once.
     */
    private Semaphore semaphore = new Semaphore(0);
    private List<ReconField> reconFields;

    public UpdateListener(List<ReconField> reconFields) {
      this.reconFields = reconFields;
    }

    public Semaphore getSemaphore() {
      return semaphore;
    }

    public List<ReconField> getReconFields() {
      return reconFields;
    }
  }

  /**
   * Combines the computer and mobile device smart-group field lists so groups of both kinds are
   * considered. Like the other overloads, it returns only after a pass has released it.
   */
  public static void requestUpdate() {
    List<ReconField> reconFields = new ArrayList<ReconField>();
    reconFields.addAll(ReconFieldHelper.getReconFieldsForComputerSmartGroups());
    reconFields.addAll(ReconFieldHelper.getReconFieldsForMobileDeviceSmartGroups());
    UpdateListener ul = new UpdateListener(reconFields);
    waitForUpdate(ul);
  }

  public static void requestUpdate(Computer c) {
    UpdateListener ul = new UpdateListener(ReconFieldHelper.getReconFieldsForComputerSmartGroups());
    waitForUpdate(ul);
  }

  public static void requestUpdate(MobileDevice md) {
    UpdateListener ul = new UpdateListener(ReconFieldHelper.getReconFieldsForMobileDeviceSmartGroups());
    waitForUpdate(ul);
  }

  /**
   * Returns true when the wait was interrupted. The listener is already queued by then, so it is
   * still processed and released later with nobody waiting on it.
   */
  private static boolean waitForUpdate(UpdateListener updateListener) {
    boolean interrupted = false;
    try {
      notify.add(updateListener);
      updateListener.getSemaphore().acquire();
    } catch (InterruptedException e) {
      interrupted = true;
      jamfLog.error("interrupted", e);
    }
    return interrupted;
  }
}
