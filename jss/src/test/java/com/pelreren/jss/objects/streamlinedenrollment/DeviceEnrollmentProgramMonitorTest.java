/*
 * Runs the hourly device enrollment steps for every stored instance against an HTTP service that
 * the test starts, then checks the requests the service recorded and the devices left in the test
 * database. setUp starts that service, points the DEP_Service_URL_Override setting at it, inserts
 * instance 1 with consumer key CK_1 and encrypted secrets, and only then loads the knobs. The
 * service's replies depend on the session token and on syncedDevices, which the test changes
 * between runs. The second run in the test relies on the cursor and devices that the first run
 * stored, so the two runs cannot be reordered.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.utils.PasswordService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hourly device enrollment monitor against a stand-in for the device enrollment service that
 * the DEP_Service_URL_Override knob names.
 */
public class DeviceEnrollmentProgramMonitorTest
{
    private static TestDatabase database;
    private static TestDatabase.FakeService service;
    /**
     * Spliced raw into the device array of each sync reply. It is volatile because the service's
     * handler thread reads it while the test thread writes it. While it is empty, a sync reports
     * no devices.
     */
    private static volatile String syncedDevices = "";

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("dep");
        // The handler returns the HTTP status and the body as a two-element array, and
        // service.requests records each request.
        service = new TestDatabase.FakeService((method, path, body, headers) -> {
            if (path.equals("/session"))
            {
                // A session opens with 200 only if the Authorization header carries the consumer
                // key stored for instance 1. Any other key gets 403, although the same token body
                // is still sent.
                boolean signed = headers.getFirst("Authorization").contains("oauth_consumer_key=\"CK_1\"");
                return new Object[] {signed ? 200 : 403, "{\"auth_session_token\":\"session-1\"}"};
            }
            // Every call other than /session must carry the token that /session issued, or it gets
            // 401.
            if (!"session-1".equals(headers.getFirst("X-ADM-Auth-Session")))
            {
                return new Object[] {401, "UNAUTHORIZED"};
            }
            if (path.equals("/server/devices"))
            {
                return new Object[] {200, "{\"devices\":[{\"serial_number\":\"C02MAC\",\"model\":\"MacBook Pro\",\"profile_status\":\"empty\"},"
                        + "{\"serial_number\":\"DMPIPAD\",\"model\":\"iPad Air\",\"profile_status\":\"empty\"}],"
                        + "\"cursor\":\"cursor-1\",\"more_to_follow\":false,\"fetched_until\":\"2017-05-23T00:00:00Z\"}"};
            }
            // Sync calls fail with 400 unless the body carries a cursor. The cursor returned is
            // numbered by the request count, which includes the request being answered: the third
            // request gets cursor-3, as the first run's stored cursor shows.
            return new Object[] {body.contains("\"cursor\":\"cursor-") ? 200 : 400,
                    "{\"devices\":[" + syncedDevices + "],\"cursor\":\"cursor-" + service.requests.size() + "\",\"more_to_follow\":false}"};
        });
        // Knobs.setupKnobs is called only after this row and the instance row exist, so the
        // override is in place when the knobs are read.
        database.execute("INSERT INTO jss_custom_settings VALUES ('" + SettingsKeys.DEP_Service_URL_Override.getKey() + "', '" + service.url + "')");
        // An empty request_cursor makes the first run fetch the whole device list instead of
        // syncing.
        database.execute("INSERT INTO device_enrollment_program_instances (device_enrollment_program_instance_id, name, server_name, server_uuid,"
                + " admin_id, org_name, org_email, org_phone, org_address, consumer_key, consumer_secret_encrypted, access_token,"
                + " access_secret_encrypted, uploaded_token_name, request_cursor) VALUES (1, 'School', 'MDM', 'uuid', 'admin', 'School', '', '', '',"
                + " 'CK_1', '" + PasswordService.encrypt("CS_1") + "', 'AT_1', '" + PasswordService.encrypt("AS_1") + "', 'token.p7m', '')");
        Knobs.setupKnobs();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        service.stop();
        database.drop();
    }

    /**
     * The first run opens a signed session, fetches the whole device list and, since it holds new
     * devices, syncs once more from the cursor it got; the next run only asks for the changes since
     * the stored cursor and removes a device the service reports deleted.
     */
    @Test
    public void devicesAreFetchedWholeThenSyncedFromTheCursor() throws Exception
    {
        // Three requests are expected: open a session, fetch the full list with a limit of 1000,
        // then sync from cursor-1. The third request's cursor, cursor-3, is what gets stored.
        runMonitor();
        assertEquals(Arrays.asList("C02MAC", "DMPIPAD"), serials());
        assertEquals(3, service.requests.size());
        assertTrue(service.requests.get(0), service.requests.get(0).startsWith("GET /session "));
        assertTrue(service.requests.get(1), service.requests.get(1).startsWith("POST /server/devices {\"limit\":1000}"));
        assertTrue(service.requests.get(2), service.requests.get(2).startsWith("POST /devices/sync {\"cursor\":\"cursor-1\""));
        assertEquals("cursor-3", database.value("SELECT request_cursor FROM device_enrollment_program_instances"));

        // A device reported with op_type deleted must be removed from the stored devices.
        syncedDevices = "{\"serial_number\":\"DMPIPAD\",\"model\":\"iPad Air\",\"op_type\":\"deleted\"}";
        runMonitor();
        assertEquals(Collections.singletonList("C02MAC"), serials());
        // Only one more request is expected: no new session and no full fetch, just a sync from
        // the stored cursor-3.
        assertEquals(4, service.requests.size());
        assertTrue(service.requests.get(3), service.requests.get(3).startsWith("POST /devices/sync {\"cursor\":\"cursor-3\""));
    }

    /** What the monitor that InitializeServerThread schedules does each hour. */
    private static void runMonitor()
    {
        // For each instance, the full-fetch check runs before the update call with false, the same
        // order the test uses on every run.
        for (DeviceEnrollmentProgramInstance account : DeviceEnrollmentProgramInstanceHelper.getInstances())
        {
            account.checkLastFullFetchDevices();
            account.updateDevicesFromApple(false);
        }
    }

    private static List<String> serials()
    {
        List<String> serials = new ArrayList<String>();
        for (DeviceEnrollmentProgramDevice device : DeviceEnrollmentProgramDeviceHelper.getDevicesForInstance(1))
        {
            serials.add(device.getSerialNumber());
        }
        // The serials are sorted so the comparison does not depend on the order the database
        // returns rows in.
        Collections.sort(serials);
        return serials;
    }
}
