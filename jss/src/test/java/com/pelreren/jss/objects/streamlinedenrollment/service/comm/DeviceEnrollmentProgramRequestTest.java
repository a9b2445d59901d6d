/*
 * Checks the service client's OAuth header builder and its JSON reading. The header case fixes
 * every input, including nonce and timestamp, so the HMAC-SHA1 signature is deterministic and can
 * be compared exactly. The reply case reads one device page, converts it to a device and checks
 * the defaults, then feeds in a non-JSON body.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDevice;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.FetchDevicesResponseBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.FetchDevicesRequest;

import org.junit.Test;

/**
 * The device enrollment service client: the OAuth 1.0a signature its sessions are opened with,
 * and how its replies are read.
 */
public class DeviceEnrollmentProgramRequestTest
{
    /**
     * The example of RFC 5849 (section 1.2): the query parameters are signed with the oauth ones.
     */
    @Test
    public void signsSessionRequestsWithHmacSha1() throws Exception
    {
        // The query parameters of the URL take part in the signature together with the oauth
        // parameters.
        String header = OAuthorizer.buildAuthorizationHeader("GET", "http://photos.example.net/photos?file=vacation.jpg&size=original",
                "dpf43f3p2l4k3l03", "kd94hf93k423kf44", "nnpp935s01sl7vtp", "pfkkdhi9sl3r4s00", "kllo9940pd9333jh", "1191242096");

        assertTrue(header, header.startsWith("OAuth realm=\"ADM\", "));
        // The Base64 characters +, / and = of the signature appear percent-encoded in the header.
        assertTrue(header, header.contains("oauth_signature=\"tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D\""));
        assertTrue(header, header.contains("oauth_consumer_key=\"dpf43f3p2l4k3l03\""));
        assertTrue(header, header.contains("oauth_token=\"nnpp935s01sl7vtp\""));
    }

    @Test
    public void readsDevicePagesWithUtcDatesAndRejectsMalformedReplies() throws Exception
    {
        FetchDevicesRequest request = new FetchDevicesRequest();
        FetchDevicesResponseBean page = request.fromJson("{\"devices\":[{\"serial_number\":\"C02TEST\",\"model\":\"iPad Air\","
                + "\"profile_uuid\":\"P1\",\"profile_status\":\"assigned\",\"profile_assign_time\":\"2017-05-22T10:28:39Z\","
                + "\"op_type\":\"added\"}],\"cursor\":\"CUR1\",\"more_to_follow\":true,\"fetched_until\":\"2017-05-23T00:00:00Z\"}",
                FetchDevicesResponseBean.class);

        assertEquals("CUR1", page.getCursor());
        assertTrue(page.isMore_to_follow());
        // This millisecond value only matches if the trailing Z is read as UTC, whatever time zone
        // the JVM runs in.
        assertEquals(1495497600000L, page.getFetched_until().getTime());
        DeviceEnrollmentProgramDevice device = new DeviceEnrollmentProgramDevice(page.getDevices()[0], 7);
        assertEquals(1495448919000L, device.getProfileAssignTime().getTimeInMillis());
        // The device type is derived from the model string; here it yields DeviceType.IOS.
        assertEquals(DeviceType.IOS, device.getDeviceType());
        // Fields absent from the JSON come out as a zero push time and an empty asset tag, not as
        // nulls.
        assertEquals(0L, device.getProfilePushTime().getTimeInMillis());
        assertEquals("", device.getAssetTag());

        try
        {
            request.fromJson("<html>Service Unavailable</html>", FetchDevicesResponseBean.class);
            fail("a reply that is no JSON must not pass");
        }
        catch (DeviceEnrollmentProgramException e)
        {
            // A body that fails to parse raises the exception with response code -1, since no HTTP
            // status applies.
            assertEquals(-1, e.getResponseCode());
        }
    }
}
