/*
 * Turns a stored profile command into an Android check-in reply that lists profile settings to
 * install or remove. Each subcommand is read as a configuration and labelled with a type taken
 * from its first payload. Installs go on the install list with their serialized XML, and removals
 * go on the remove list with no data. Install settings are then reordered so certificate payloads
 * come first. The settings are wrapped in commands, then a check-in response, then command data.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.communication.beans.AndroidCheckinResponse;
import com.pelreren.communication.beans.AndroidCommandSetting;
import com.pelreren.communication.beans.AndroidCommandSettings;
import com.pelreren.communication.beans.AndroidCommands;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.actions.MDMResponseClientCommAction;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.byoprofileconfiguration.BYOProfileConfigurationHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AndroidBYOProfileResponse extends MDMResponseClientCommAction {
   private static final Logger jamfLog = Logger.getLogger(AndroidBYOProfileResponse.class);
   /**
    * The command whose subcommands are expanded; it also supplies the profile ID for variable
    * replacement.
    */
   private MobileDeviceManagementCommand mdmc;

   public AndroidBYOProfileResponse(MobileDeviceManagementCommand command, AppleMDMCapable device) {
      super(command.getUuid(), device);
      this.mdmc = command;
   }

   protected ResponseCommandData getCommandData() {
      AndroidCommandSettings settings = new AndroidCommandSettings();
      settings.setUuid(this.getCommandUUID());
      // Subcommands are looked up per command and device; their order sets the order of settings
      // before sorting.
      List<BYOProfileSubcommand> subcommands = BYOProfileSubcommandCommandHelper.getSubcommands(this.mdmc, this.getDevice());
      BYOProfileConfigurationHelper byoProfileConfigurationHelper = SpringBridge.beans().getBYOProfileConfigurationHelper();

      for(Iterator iterator = subcommands.iterator(); iterator.hasNext(); ) {
         BYOProfileSubcommand subcommand = (BYOProfileSubcommand)iterator.next();
         Configuration config = byoProfileConfigurationHelper.readConfiguration(subcommand.getByoProfileConfigurationId());
         AndroidCommandSetting setting = new AndroidCommandSetting();
         setting.setUuid(config.getPayloadUUID());
         // The type stays "unknown" when the configuration has no payloads; otherwise only the
         // first payload decides it.
         String type = "unknown";
         Iterator<Payload> iter = config.iterator();
         if (iter.hasNext()) {
            Payload payload = iter.next();
            type = payload.getPayloadType();
            if (type.equals("com.apple.vpn.managed")) {
               // Managed VPN payloads get the VPN type appended with spaces removed, so a VPN type
               // whose text is "A B" yields "com.apple.vpn.managedAB".
               type = type + ((VPN)payload).getVPNType().toString().replaceAll(" ", "");
            }
         }

         setting.setType(type);
         // Only installs carry data; a removal is identified by its UUID and type alone.
         if (subcommand.isInstall()) {
            setting.setData(this.writeConfigToBytes(config));
            settings.getInstallSettings().add(setting);
         } else {
            settings.getRemoveSettings().add(setting);
         }
      }

      // Only the install list is sorted; removals keep subcommand order.
      this.sortCertificatsFirst(settings.getInstallSettings());
      AndroidCommands commands = new AndroidCommands();
      commands.setSettings(settings);
      AndroidCheckinResponse response = new AndroidCheckinResponse();
      response.setCommands(commands);
      ResponseCommandData data = new ResponseCommandData();
      data.setAndroidCheckin(response);
      return data;
   }

   /**
    * Collections.sort is stable, so certificates move ahead of all other settings while each group
    * keeps its own order. Two settings of the same group compare as equal.
    */
   private void sortCertificatsFirst(List<AndroidCommandSetting> settings) {
      Collections.sort(settings, new Comparator<AndroidCommandSetting>() {
         public int compare(AndroidCommandSetting o1, AndroidCommandSetting o2) {
            boolean is1Cert = this.isCertificate(o1.getType());
            boolean is2Cert = this.isCertificate(o2.getType());
            if (is1Cert) {
               return is2Cert ? 0 : -1;
            } else if (is2Cert) {
               // is1Cert is always false here, so this returns 1 and puts the certificate second.
               return is1Cert ? 0 : 1;
            } else {
               return 0;
            }
         }

         private boolean isCertificate(String type) {
            // Any of the three credential payload types counts as a certificate.
            return type.equals(Credentials.PayloadType) || type.equals(Credentials.PayloadAlternateType) || type.equals(Credentials.PayloadRootType);
         }
      });
   }

   /**
    * Builds a replacement map only when the configuration holds replacement variables, casting the
    * device to MobileDevice for it; otherwise null goes to toXML. A ConfigurationProfileException
    * is logged and yields null, which then becomes the setting's data.
    */
   private byte[] writeConfigToBytes(Configuration config) {
      Map<String, String> findAndReplace = null;
      if (config.containsReplacementVariable()) {
         findAndReplace = InstallProfile.getFindAndReplaceMap((MobileDevice)this.getDevice(), config.getPayloadIdentifier(), this.mdmc.getProfileID());
      }

      try {
         return config.toXML(findAndReplace, (X509Certificate)null, this.getDevice()).getBytes(EncodingUtils.DEFAULT_CHARSET);
      } catch (ConfigurationProfileException e) {
         jamfLog.error("Unable to write configuration", e);
         return null;
      }
   }
}
