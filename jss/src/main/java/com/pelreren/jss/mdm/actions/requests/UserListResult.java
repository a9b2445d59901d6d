/*
 * Reads a user list result from the device plist into shared device users and, for iOS devices
 * only, stores them on the device record. loadPlist fills the list that processUpdate later hands
 * to the device.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.SharedMobileDeviceUser;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserListResult extends InventoryResponse {
   /**
    * Null until loadPlist runs; each loadPlist call replaces it with a fresh list.
    */
   List<SharedMobileDeviceUser> mobileDeviceUsers;

   public UserListResult(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist data) {
      super(mdmSignature, requestContent, device, data);
   }

   public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
      boolean result = false;
      // Only the IOS type is handled; any other type skips the update and returns false.
      switch(this.getDevice().getManageableType()) {
      case IOS:
         MobileIOSDevice pushDevice = (MobileIOSDevice)this.getDevice();
         pushDevice.setSharedMobileDeviceUsers(this.mobileDeviceUsers);
         // The device update is limited to the shared users criteria, and its result is returned.
         result = pushDevice.update(null, CRUDHelper.UpdateCriteria.SHARED_USERS);
      }

      return result;
   }

   public void loadPlist(Plist data) {
      super.loadPlist(data);
      this.mobileDeviceUsers = new ArrayList();
      Array users = data.getDict().getArray("Users");
      Iterator iterator = users.iterator();

      while(iterator.hasNext()) {
         Object o = iterator.next();
         // Entries that are not dictionaries are skipped, so three entries with one string give
         // two users.
         if (o instanceof Dict) {
            this.mobileDeviceUsers.add(new SharedMobileDeviceUser((Dict)o));
         }
      }

   }

   public MDMCommand getMDMCommand() {
      return MDMCommand.UserList;
   }
}
