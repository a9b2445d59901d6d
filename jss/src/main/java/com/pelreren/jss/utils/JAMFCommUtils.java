package com.pelreren.jss.utils;

import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.ClientCommunicationServlet;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.removablemacaddress.RemovableMACAddressHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class JAMFCommUtils
{
    private static Logger jamfLog = Logger.getLogger(JAMFCommUtils.class);

    /**
     * Looks for the device in the DB Basically searches for the UUID/MAC address and returns the device if found
     *
     * @param message
     * @return
     */
    public static ManagementShell getDeviceFromMessage(JAMFMessage message) throws InvalidDeviceInformationException
    {
        // Order matters. Invalid addresses are dropped and the rest reformatted first, so that the
        // removable-address check compares values in the standard format. Both steps modify the
        // message's own list in place.
        standardizeMacAddresses(message);
        cleanRemovableMacAddresses(message);
        DeviceInformation deviceInformation = message.getDevice();
        //If the UDID and the MAC address list is empty then we can't find anything..
        if (deviceInformation.getUuid() == null && deviceInformation.getMacAddresses().getMacAddress().isEmpty())
        {
            throw new InvalidDeviceInformationException();
        }

        return getDeviceFromMessage(deviceInformation, message.getApplication());
    }

    /**
     * Removes invalid mac addresses that come through. The mac addresses that are accepted get converted into a
     * standard format.
     *
     * @param message
     */
    public static void standardizeMacAddresses(JAMFMessage message)
    {
        //If we have a null device there is not sense in doing this
        if (message.getDevice() != null && message.getDevice().getMacAddresses() != null && message.getDevice().getMacAddresses().getMacAddress() != null)
        {
            // Removals are collected and applied after the loop. Removing inside the for-each
            // would throw ConcurrentModificationException.
            List<MacAddress> macAddressesToRemove = new LinkedList<MacAddress>();
            for (MacAddress macAddress : message.getDevice().getMacAddresses().getMacAddress())
            {
                if (StringUtils.isValidMACAddress(macAddress.getValue()))
                {
                    macAddress.setValue(StringUtils.formatMACAddress(macAddress.getValue()));
                } //If invalid add the address to the list of mac addresses to remove
                else
                {
                    jamfLog.debug("Device " + message.getDevice().getUuid() + " submitted an invalid mac address \"" + macAddress.getValue() + "\" on " + macAddress.getBsdName() + ". Removing it...");
                    macAddressesToRemove.add(macAddress);
                }
            }
            //Remove bad mac addresses
            message.getDevice().getMacAddresses().getMacAddress().removeAll(macAddressesToRemove);
        }
    }

    /**
     * Builds a one-line identifier for logging. For example, with MACs a and b, UUID u and no
     * serial, it gives "MAC=a,b,UUID=u,NoSerial". With no address list it gives
     * "MAC=NoMacsUUID=u,…". It never returns null.
     */
    public static String createDeviceInfoString(JAMFMessage message)
    {
        String logMessage = "Device_null";
        String macs = "NoMacs";
        String uuid = "NoUUID";
        String serial = "NoSerial";
        if (message.getDevice() != null)
        {
            if (message.getDevice().getMacAddresses() != null && message.getDevice().getMacAddresses().getMacAddress() != null)
            {
                macs = "";
                for (MacAddress mac : message.getDevice().getMacAddresses().getMacAddress())
                {
                    macs += mac.getValue() + ",";
                }
            }

            if (message.getDevice().getUuid() != null)
            {
                uuid = "UUID=" + message.getDevice().getUuid();
            }

            if (message.getDevice().getSerialNumber() != null)
            {
                serial = "SerialNumber=" + message.getDevice().getSerialNumber();
            }

            logMessage = "MAC=" + macs + uuid + "," + serial;
        }
        return logMessage;
    }

    /**
     * Removes Mac Addresses that do not get used when identifying devices
     *
     * @param message
     */
    public static void cleanRemovableMacAddresses(JAMFMessage message)
    {
        if (message.getDevice() != null && message.getDevice().getMacAddresses() != null && message.getDevice().getMacAddresses().getMacAddress() != null)
        {
            List<MacAddress> macAddressesToRemove = new LinkedList<MacAddress>();
            for (MacAddress macAddress : message.getDevice().getMacAddresses().getMacAddress())
            {
                if (RemovableMACAddressHelper.isARemovableMacAddress(macAddress)) //If removable add the address to the list of mac addresses to remove
                {
                    macAddressesToRemove.add(macAddress);
                }
            }
            //Remove removable mac addresses
            message.getDevice().getMacAddresses().getMacAddress().removeAll(macAddressesToRemove);
        }
    }
    
    
    /**
     * Lookup order is UUID first, by the helper for the sending application's type, then MAC
     * addresses. The address list is sorted in place, which also reorders the message's list, so
     * that adjacent pairs are stable between check-ins.
     */
    private static ManagementShell getDeviceFromMessage(DeviceInformation device, JAMFApp jamfApp)
    {
        
        List<MacAddress> macAddresses = device.getMacAddresses() != null ? device.getMacAddresses().getMacAddress() : new LinkedList<MacAddress>();
        ClientCommunicationServlet.ApplicationObjectType targetDeviceType = ClientCommunicationServlet.ApplicationObjectType.fromCommunicationApplication(jamfApp);
        Collections.sort(macAddresses, ComputerHelper.MacAddressComparator);

        ManagementShell shell = null;
        
        
        if (org.apache.commons.lang3.StringUtils.isNotBlank(device.getUuid()))
        {
            //Grab an appropriate helper so we can search all the devices
            switch (targetDeviceType)
            {
                case Android:
                    shell = AndroidHelper.getAndroidByUDID(device.getUuid());
                    break;
                case Computer:
                    shell = ComputerHelper.getComputerByUDID(device.getUuid());
                    break;
                case JDS:
                    shell = DistributionServerHelper.getDistributionServerByUDID(device.getUuid());
                    break;
                case MobileDevice:
                    shell = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(device.getUuid());
                    break;
                case JSAM:
                    JsamHelper jsamHelper = SpringBridge.beans().getJsamHelper();
                    shell = jsamHelper.getJsamByUUID(device.getUuid());
                    break;
            }
        }    
        
        //We didn't find a device by UUID so try to find it by MAC Address
        if (shell == null && macAddresses.size() > 0)
        {            
            // Each address is tried with its sorted neighbour for computers, then alone for mobile
            // devices. The first match stops the loop. For example, with addresses [a, b, c] the
            // computer lookups are (a,b), (b,c), then (c).
            for (int i = 0; shell == null && i < macAddresses.size(); i++)
            {

                // Look up computers by each mac address together with the next one, if there is a next one
                if (i + 1 < macAddresses.size())
                {
                    shell = ComputerHelper.getComputerByMACAddress(macAddresses.get(i).getValue(), macAddresses.get(i + 1).getValue());
                }
                else
                {
                    shell = ComputerHelper.getComputerByMACAddress(macAddresses.get(i).getValue());
                }

                if (shell == null)
                {
                    shell = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress(macAddresses.get(i).getValue());
                }
            }

            // When the message has a UUID, a device found by mac address that already has a UDID is not returned
            if (shell != null && org.apache.commons.lang3.StringUtils.isNotBlank(device.getUuid()) && shell.getUDID() != null && !shell.getUDID().isEmpty())
            {
                shell = null;
            }
        }
        
        return shell;
    }

    /**
     * Returns -1 when the status code's value is not numeric. A null statusCode is not handled and
     * throws NullPointerException.
     */
    public static int getStatusCodeInt(StatusCode statusCode)
    {
        try
        {
            return Integer.parseInt(statusCode.value());
        }
        catch (NumberFormatException ex)
        {
            jamfLog.debug("Unable to parse status code: " + statusCode);
            return -1;
        }
    }

}
