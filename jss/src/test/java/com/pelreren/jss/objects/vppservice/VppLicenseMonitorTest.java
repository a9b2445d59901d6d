/*
 * Syncs volume purchasing account 1 against an HTTP service the test starts, whose /directory
 * reply points every endpoint back at that same service. setUp points the VPP_Service_URL_Override
 * setting at /directory and stores the account with its encrypted service token and CONTEXT as
 * both client contexts. The since-modified tokens start empty. The service's replies depend on the
 * token in the request body and on email, which the test changes between two syncs. The second
 * sync relies on the rows and tokens that the first one stored.
 */
package com.pelreren.jss.objects.vppservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.utils.PasswordService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The volume purchasing sync of an account against a stand-in for the services, whose directory
 * the VPP_Service_URL_Override knob names.
 */
public class VppLicenseMonitorTest
{
    private static TestDatabase database;
    private static TestDatabase.FakeService vpp;
    /**
     * Spliced into the /users reply. It is volatile because the handler thread reads it while the
     * test thread changes it.
     */
    private static volatile String email = "ann@school.example";
    /** The client context with which this server claimed the account's token */
    private static final String CONTEXT = "{\"guid\":\"6a3c0d2e-1111-4b2a-9c1e-0123456789ab\",\"hostname\":\"https://jss.school.example:8443/\"}";

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("vpp");
        vpp = new TestDatabase.FakeService((method, path, body, headers) -> {
            // Only the first 40 characters of the encoded token are compared with the sToken in
            // the request body.
            boolean token = body.contains("\"sToken\":\"" + serviceToken().substring(0, 40));
            switch (path)
            {
                case "/directory":
                    String u = vpp.url;
                    return new Object[] {200, "{\"getUsersSrvUrl\":\"" + u + "/users\",\"getLicensesSrvUrl\":\"" + u + "/licenses\",\"getUserSrvUrl\":\"" + u
                            + "/user\",\"associateLicenseSrvUrl\":\"" + u + "/associate\",\"registerUserSrvUrl\":\"" + u + "/register\","
                            + "\"disassociateLicenseSrvUrl\":\"" + u + "/disassociate\",\"clientConfigSrvUrl\":\"" + u + "/clientConfig\","
                            + "\"retireUserSrvUrl\":\"" + u + "/retire\",\"manageVPPLicensesByAdamIdSrvUrl\":\"" + u + "/manage\","
                            + "\"getVPPAssetsSrvUrl\":\"" + u + "/assets\",\"contentMetadataLookupUrl\":\"" + u + "/lookup\",\"errorCodes\":[]}"};
                case "/clientConfig":
                    // Gson turns CONTEXT into a JSON string value, so clientContext arrives as
                    // escaped text. Without the token the reply has status -1 and an error number.
                    return new Object[] {200, token ? "{\"status\":0,\"clientContext\":" + new Gson().toJson(CONTEXT) + "}" : "{\"status\":-1,\"errorNumber\":9625}"};
                case "/user":
                    // Every user-details request gets an error reply, which the unknown-user test
                    // relies on.
                    return new Object[] {200, "{\"status\":-1,\"errorNumber\":9602}"};
                case "/users":
                    return new Object[] {200, "{\"status\":0,\"totalBatchCount\":1,\"sinceModifiedToken\":\"users-1\",\"users\":[{\"userId\":11,"
                            + "\"clientUserIdStr\":\"c-11\",\"email\":\"" + email + "\",\"status\":\"Associated\",\"itsIdHash\":\"h11\"}]}"};
                case "/assets":
                    return new Object[] {200, "{\"status\":0,\"assets\":[{\"adamIdStr\":\"361309726\",\"pricingParam\":\"STDQ\",\"totalCount\":5,"
                            + "\"assignedCount\":1,\"deviceAssignable\":true}]}"};
                case "/licenses":
                    return new Object[] {200, "{\"status\":0,\"totalBatchCount\":1,\"sinceModifiedToken\":\"licenses-1\",\"licenses\":[{\"licenseId\":501,"
                            + "\"adamId\":361309726,\"productTypeId\":8,\"pricingParam\":\"STDQ\",\"productTypeName\":\"Software\",\"isIrrevocable\":false,"
                            + "\"userId\":11,\"clientUserIdStr\":\"c-11\",\"status\":\"Associated\"}]}"};
                // Matches only this exact query string, parameter order included. Any other path
                // falls through to 404.
                case "/lookup?version=2&p=mdm-lockup&caller=MDM&patform=omni&id=361309726&cc=US":
                    return new Object[] {200, "{\"results\":{\"361309726\":{\"name\":\"Keynote\",\"kind\":\"iosSoftware\",\"offers\":[{\"price\":0,"
                            + "\"version\":{\"display\":\"7.0\"}}],\"artwork\":{\"width\":512,\"height\":512,\"url\":\"" + vpp.url + "/icon/{w}x{h}bb.{f}\"}}}}"};
                case "/icon/512x512bb.png":
                    return new Object[] {200, TestDatabase.png()};
                default:
                    return new Object[] {404, null};
            }
        });
        database.execute("INSERT INTO jss_custom_settings VALUES ('" + SettingsKeys.VPP_Service_URL_Override.getKey() + "', '" + vpp.url + "/directory')");
        // Empty since-modified and batch tokens make the first sync a full import.
        database.execute("INSERT INTO vpp_admin_accounts (vpp_admin_account_id, name, email, service_token, itunes_store_region, licenses_since_modified_token,"
                + " users_since_modified_token, licenses_last_batch_token, client_context, local_client_context) VALUES (1, 'School', 'vpp@school.example', '"
                + PasswordService.encrypt(serviceToken()) + "', 'US', '', '', '', '" + CONTEXT + "', '" + CONTEXT + "')");
        Knobs.setupKnobs();
    }

    private static String serviceToken()
    {
        // The token is Base64 of a JSON text, and setUp stores it encrypted.
        return Base64.getEncoder().encodeToString("{\"token\":\"T1\",\"expDate\":\"2030-01-01T00:00:00-0000\",\"orgName\":\"School\"}"
                .getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        vpp.stop();
        database.drop();
    }

    /**
     * The first sync of an account whose token this server holds: its users, its content with its
     * name and icon from the content metadata service, and the licenses assigned to the users are
     * imported, and the tokens the next sync starts from are kept; the next sync updates a changed
     * user.
     */
    @Test
    public void firstSyncImportsUsersAndAssignedLicenses() throws Exception
    {
        VPPAdminAccount account = new VPPAdminAccount();
        // Only the ID is set on the object passed to the sync.
        account.setID(1);
        VppLicenseMonitor.updateInfoForAdminAccount(account);

        // The first request is always the directory lookup.
        assertTrue(vpp.requests.toString(), vpp.requests.get(0).startsWith("GET /directory"));
        assertEquals("ann@school.example", database.value("SELECT email FROM vpp_user_accounts WHERE apple_generated_id=11"));
        assertEquals("11", database.value("SELECT vpp_user_account_id FROM vpp_licenses WHERE apple_license_id=501 AND adam_id=361309726"));
        // totalCount 5 and assignedCount 1 give license_count 5 and used_license_count 1, and the
        // icon must be stored under the file name from the template.
        assertEquals("Keynote 5 1", database.value("SELECT CONCAT(name, ' ', license_count, ' ', used_license_count) FROM vpp_mobile_device_app_license_app"
                + " WHERE adam_id=361309726 AND icon_id IN (SELECT icon_id FROM icons WHERE filename='512x512bb.png')"));
        // These tokens are where the next sync starts.
        assertEquals("users-1 licenses-1", database.value("SELECT CONCAT(users_since_modified_token, ' ', licenses_since_modified_token) FROM vpp_admin_accounts"));

        // The second sync must update the row with service user id 11 in place.
        email = "ann.b@school.example";
        VppLicenseMonitor.updateInfoForAdminAccount(account);
        assertEquals("ann.b@school.example", database.value("SELECT email FROM vpp_user_accounts WHERE apple_generated_id=11"));
    }

    /** A user the service answers with an error for, such as an unknown user ID, has no details. */
    @Test
    public void userDetailsOfAnUnknownUser() throws Exception
    {
        // Built from account 1 as stored. The /user error reply makes getUserDetails return null
        // for id 99.
        VppServiceHelper vsh = new VppServiceHelper(new VPPAdminAccountHelper().read(1, null));
        assertNull(vsh.getUserDetails(99L));
        // Shuts the helper down once it has been used.
        vsh.shutdown();
    }
}
