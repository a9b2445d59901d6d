package com.pelreren.jss.activationlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.utils.PasswordService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clearing a device's activation lock with its escrowed bypass code. The service's address is
 * fixed in the code (ActivationLockRequest.REQUEST_URL, no setting) and reached over TLS with the
 * push certificate, so only the request the code builds and the decisions it takes before sending
 * are tested; without a push certificate stored the code never connects.
 */
public class ActivationLockServiceTest
{
    private static TestDatabase database;

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("activationlock");
        new ActivationCodeHelper().refresh();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        database.drop();
    }

    /**
     * The request names the device by serial, model and its IMEI without spaces, and carries the
     * bypass code; a lock cleared before with the same code, or a device without a lock, is
     * answered without asking the service.
     */
    @Test
    public void clearRequestAndTheCasesAnsweredWithoutTheService() throws Exception
    {
        MobileIOSDevice device = new MobileIOSDevice();
        device.setId(5);
        device.setSerialNumber("DMPXK0AAHP3D");
        device.setModelIdentifier("iPad6,7");
        // The request must drop the spaces: "35 123456 789012 3" becomes "351234567890123".
        device.setImei("35 123456 789012 3");
        device.setActivationLockEnabled(true);
        // The plus sign must be URL-encoded in the body as %2B, or it would be read as a space.
        device.setActivationLockBypassCode("KX4F-QM2P+7");

        ClearActivationLockRequest request = new ClearActivationLockRequest(device);
        assertEquals("https://deviceservices-external.apple.com/deviceservicesworkers/escrowKeyUnlock?serial=DMPXK0AAHP3D&productType=iPad6,7"
                + "&imei=351234567890123", request.getUrl());
        // The guid differs on each request, so only its form is matched: 36 hex digits and dashes.
        assertTrue(request.getData(), request.getData().matches("escrowKey=KX4F-QM2P%2B7&orgName=&guid=[0-9a-f-]{36}"));

        // This row is for device 5, holds the same code encrypted as it is stored, and is marked
        // cleared. That lets the service answer without sending a request.
        database.execute("INSERT INTO mobile_device_activation_lock (mobile_device_id, bypass_code_encrypted, date_entered_epoch, lock_cleared)"
                + " VALUES (5, '" + PasswordService.encrypt("KX4F-QM2P+7") + "', 0, 1)");
        ActivationLockResponse cleared = ActivationLockService.clearActivationLock(device);
        assertTrue(cleared.toString(), cleared.isSuccess() && cleared.toString().contains("already cleared"));

        device.setActivationLockEnabled(false);
        // -1 is the status for a device without a lock, which is also answered without the
        // service.
        assertEquals(-1, ActivationLockService.clearActivationLock(device).getStatus());
    }
}
