/*
 * Checks which response MDMActionFactory builds for a queued command and what plist bytes that
 * response holds, using devices faked by a dynamic proxy that reports only a capable type and a
 * device type. Each command carries a fixed uuid and passcode, so the test can look for them in
 * the output decoded as UTF-8. The same command sent to different devices shows that the device,
 * too, decides the response.
 */
package com.pelreren.jss.mdm.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.mdm.actions.responses.AndroidUpdateInventoryResponse;
import com.pelreren.jss.mdm.actions.responses.DeviceInformation;
import com.pelreren.jss.mdm.actions.responses.EraseDeviceResponse;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The factory picks the response for a queued command by the command and the kind of device, and
 * the picked response is the plist the device gets.
 */
public class MDMActionFactoryTest
{
    /**
     * Every other AppleMDMCapable method gets false, 0 or null by its return type; boolean and int
     * are covered because a proxy returning null for a primitive throws NullPointerException.
     */
    private static AppleMDMCapable device(final MDMCapableType capableType, final DeviceType deviceType)
    {
        return (AppleMDMCapable) Proxy.newProxyInstance(AppleMDMCapable.class.getClassLoader(), new Class<?>[] { AppleMDMCapable.class },
                new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        if (method.getName().equals("getMDMCapableType"))
                        {
                            return capableType;
                        }
                        if (method.getName().equals("getManageableType"))
                        {
                            return deviceType;
                        }
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    }
                });
    }

    /**
     * UUID-1 and 123456 are markers: the uuid is expected in the plist, the passcode only where
     * the device's erase takes one.
     */
    private static MobileDeviceManagementCommand command(MDMCommand type)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(type);
        mdmc.setUuid("UUID-1");
        mdmc.setPasscode("123456");
        return mdmc;
    }

    @Test
    public void responseFollowsCommandAndDevice() throws Exception
    {
        AppleMDMCapable iPhone = device(MDMCapableType.iPhone, DeviceType.IOS);
        // An iPhone inventory request is answered with a DeviceInformation request that carries
        // the command's uuid.
        MDMResponseAction inventory = MDMActionFactory.createActionForResponse(command(MDMCommand.UpdateInventory), iPhone);
        assertTrue(inventory instanceof DeviceInformation);
        String plist = new String(inventory.getResponseData(), StandardCharsets.UTF_8);
        assertTrue(plist.contains("<key>RequestType</key>"));
        assertTrue(plist.contains("<string>DeviceInformation</string>"));
        assertTrue(plist.contains("<string>UUID-1</string>"));

        AppleMDMCapable android = device(MDMCapableType.Android, DeviceType.ANDROID);
        // The same command for an Android device gets an Android-specific response instead, so the
        // capable type decides the class.
        assertTrue(MDMActionFactory.createActionForResponse(command(MDMCommand.UpdateInventory), android) instanceof AndroidUpdateInventoryResponse);

        AppleMDMCapable mac = device(MDMCapableType.Computer, DeviceType.COMPUTER);
        MDMResponseAction erase = MDMActionFactory.createActionForResponse(command(MDMCommand.EraseDevice), mac);
        assertTrue(erase instanceof EraseDeviceResponse);
        // Erasing the Mac carries the passcode into the plist, while the same erase for the
        // iPhone, just below, must leave it out.
        assertTrue(new String(erase.getResponseData(), StandardCharsets.UTF_8).contains("<string>123456</string>"));
        MDMResponseAction eraseIPhone = MDMActionFactory.createActionForResponse(command(MDMCommand.EraseDevice), iPhone);
        assertFalse(new String(eraseIPhone.getResponseData(), StandardCharsets.UTF_8).contains("123456"));

        // the command the factory makes for the last cloud backup date asks the device for that date
        MDMResponseAction backup = MDMActionFactory.createActionForResponse(
                command(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.LastCloudBackupDate, 1).getCommand()), iPhone);
        assertTrue(new String(backup.getResponseData(), StandardCharsets.UTF_8).contains("<string>LastCloudBackupDate</string>"));

        // Both commands yield no response object for the iPhone, so the factory returns null
        // instead.
        assertNull(MDMActionFactory.createActionForResponse(command(MDMCommand.UnknownCommand), iPhone));
        assertNull(MDMActionFactory.createActionForResponse(command(MDMCommand.UnmanageDevice), iPhone));
    }
}
