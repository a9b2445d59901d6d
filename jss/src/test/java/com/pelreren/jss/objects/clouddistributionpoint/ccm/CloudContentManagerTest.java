/*
 * Creates a test database holding one CCM settings row whose URL points at a fake HTTP service,
 * plus a cloud_distribution_point row with cloud_vendor 4, then runs CloudDistributionPointHelper
 * against it. The fake service exchanges renew token rn1 for r2, rw2 and rn2 and accepts only
 * those new tokens. It allows a file listing only with rw2, so the listing works only after
 * renewal has written the new tokens to the database. setUp seeds the rows before any test, and
 * tearDown stops the service and drops the database.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointFileInfo;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cloud distribution point of the hosted content service against a stand-in at the address
 * that the CCM settings row names.
 */
public class CloudContentManagerTest
{
    private static TestDatabase database;
    private static TestDatabase.FakeService ccm;

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("ccm");
        ccm = new TestDatabase.FakeService((method, path, body, headers) -> {
            if (path.equals("/api/token/v1/b1/rn1"))
            {
                // The expiry is computed at request time, 30 days ahead, as DateTime's ISO string.
                String expires = new DateTime().plusDays(30).toString();
                return new Object[] {201, "[{\"token\":\"r2\",\"type\":\"READ\",\"expires\":\"" + expires + "\"},{\"token\":\"rw2\",\"type\":\"READWRITE\","
                        + "\"expires\":\"" + expires + "\"},{\"token\":\"rn2\",\"type\":\"RENEW\",\"expires\":\"" + expires + "\"}]"};
            }
            if (path.startsWith("/api/token/v1/b1/"))
            {
                // Token checks answer true only for a renewed token paired with its matching type,
                // so r1 and rw1 fail.
                return new Object[] {200, String.valueOf(path.matches(".*/(r2\\?type=READ|rw2\\?type=READWRITE|rn2\\?type=RENEW)"))};
            }
            boolean listing = path.equals("/api/file/v1/b1") && "rw2".equals(headers.getFirst("X-Auth-Token"));
            // Any other request, including a listing with an old token, gets 403.
            return new Object[] {listing ? 200 : 403, "[{\"filename\":\"Firefox.pkg\",\"size\":42,\"md5\":\"abc\"}]"};
        });
        // The read and readwrite tokens expire one day out and the renew token sixty days out,
        // both in epoch milliseconds. The test depends on one day counting as near enough to
        // expiry to trigger renewal.
        database.execute("INSERT INTO ccm_settings (ccm_id, ccm_url, endpoint_id, bucket_id, ccm_read_token, ccm_readwrite_token, ccm_read_readwrite_expires,"
                + " ccm_renew_token, ccm_renew_expires, ccm_valid_sub) VALUES (1, '" + ccm.url + "', 'jss-1', 'b1', 'r1', 'rw1',"
                + new DateTime().plusDays(1).getMillis() + ", 'rn1', " + new DateTime().plusDays(60).getMillis() + ", 1)");
        database.execute("INSERT INTO cloud_distribution_point (cloud_vendor) VALUES (4)");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        ccm.stop();
        database.drop();
    }

    /**
     * Loading the distribution point starts the token monitor, which renews tokens that expire
     * within days; the distribution point then passes its test and lists its files with them.
     */
    @Test
    public void expiringTokensAreRenewedAndTheFilesListed() throws Exception
    {
        new CloudDistributionPointHelper().refresh();
        // Renewal runs in the background, so this polls up to 100 times at 100 ms, about 10
        // seconds, until rw2 appears. The assertion below fails if it never does.
        for (int i = 0; i < 100 && !"rw2".equals(database.value("SELECT ccm_readwrite_token FROM ccm_settings")); i++)
        {
            Thread.sleep(100);
        }
        // CONCAT_WS joins the three token columns so that all of them are checked in one
        // comparison.
        assertEquals("r2 rw2 rn2", database.value("SELECT CONCAT_WS(' ', ccm_read_token, ccm_readwrite_token, ccm_renew_token) FROM ccm_settings"));

        CloudDistributionPointConnection connection = CloudDistributionPointHelper.getConnectionForObject(CloudDistributionPointHelper.getCloudDistributionPointObject());
        // testConnection can only pass with the renewed tokens, because the fake service rejects
        // r1 and rw1.
        assertTrue(connection.testConnection());
        List<CloudDistributionPointFileInfo> files = connection.getDirectoryListing();
        assertEquals(1, files.size());
        assertEquals("Firefox.pkg", files.get(0).getFilename());
        assertEquals(42, files.get(0).getSize());
    }

    /** A file whose name holds a "#" is deleted by its whole name, not by the part before it. */
    @Test
    public void deleteSendsTheWholeFileName() throws Exception
    {
        // refresh is called again so this test does not depend on the other test having run first.
        new CloudDistributionPointHelper().refresh();
        CloudDistributionPointHelper.getConnectionForObject(CloudDistributionPointHelper.getCloudDistributionPointObject()).deleteFile("Report #1.pkg");
        // The request line must carry the name percent-encoded, %20 for the space and %23 for the
        // #, so the service sees the whole name rather than losing the part after # as a fragment.
        // The recorded request list is used as the failure message.
        assertTrue(ccm.requests.toString(), ccm.requests.stream().anyMatch(r -> r.startsWith("DELETE /api/file/v1/b1/Report%20%231.pkg ")));
    }
}
