/*
 * Runs one in-process server for the whole class and checks it from outside: each test sends HTTP
 * requests with server.send and a user name and password, then reads the Reply status and body, or
 * looks at the database through server.query, server.count, TestServer.execute or a JDBC
 * connection. startServer must run before any test, because the admin account that nearly every
 * request uses is created there. All tests share one server and one database, so rows a test
 * leaves behind are still there for later tests. Where the server has to reach out over HTTP, to a
 * webhook URL or a SCEP admin page, the test starts a local JDK HttpServer on a free port and
 * points the stored settings at it.
 */
package com.pelreren.jss.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.networkintegration.NetworkIntegration;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountGroup;
import com.pelreren.jss.objects.webhook.Webhook;
import com.pelreren.jss.server.TestServer;
import com.pelreren.jss.utils.PasswordService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.bind.JAXB;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entry points of a running server that are not behind the licence check: the REST API, the
 * network integration endpoint for Cisco ISE, webhooks fired by events, the notification centre's
 * monitors, the cache configuration synchronised at start and the MBeans the start registers.
 */
public class ApiAndIntegrationsTest
{
    /**
     * Credentials of the account that TestServer.createAdmin sets up; most requests send these,
     * and a test changes them only when it checks refusals or limited accounts.
     */
    private static final String ADMIN = TestServer.ADMIN;
    private static final String PASSWORD = TestServer.ADMIN_PASSWORD;

    /**
     * Shared by every test; it stays null when TestServer.start throws, which is why stopServer
     * checks it.
     */
    private static TestServer server;

    /**
     * Runs once for the class: the server is started first and the admin is created second, so the
     * ADMIN credentials work from the first request onward.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.start();
        TestServer.createAdmin();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // A failed start leaves no server to stop, and calling stop on null would hide the real
        // start error behind a NullPointerException.
        if (server != null)
        {
            server.stop();
        }
    }

    /** A category created, read as XML and JSON, renamed and deleted through /JSSResource. */
    @Test
    public void restApiCreateReadUpdateDelete() throws Exception
    {
        // POST to id 0 creates a new object; passing reply.body as the assertion message puts the
        // server's answer into the failure report.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/categories/id/0"),
                "<category><name>Tools</name><priority>5</priority></category>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // The new object's id is read from the first id element of the reply; find() has to
        // succeed before group(1) can be called.
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        String path = "/JSSResource/categories/id/" + id.group(1);

        reply = server.send(new HttpGet(path), ADMIN, PASSWORD);
        assertEquals(200, reply.status);
        // The name and the priority must appear next to each other in that order in the XML.
        assertTrue(reply.body, reply.body.contains("<name>Tools</name><priority>5</priority>"));
        // The same object is read a second time, by name rather than by id, and the Accept header
        // asks for JSON; Jackson parses the reply and the priority must come back as the number 5.
        HttpGet json = new HttpGet("/JSSResource/categories/name/Tools");
        json.setHeader("Accept", "application/json");
        reply = server.send(json, ADMIN, PASSWORD);
        assertEquals(200, reply.status);
        assertEquals(5, new ObjectMapper().readTree(reply.body).get("category").get("priority").asInt());

        // The update sends only the name; the API answers 201 for an update as well as for a
        // create.
        reply = server.send(TestServer.xml(new HttpPut(path), "<category><name>Utilities</name></category>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        assertTrue(server.send(new HttpGet(path), ADMIN, PASSWORD).body.contains("<name>Utilities</name>"));

        // After the delete, reading the same path must give 404, which shows the row is gone and
        // not just hidden.
        assertEquals(200, server.send(new HttpDelete(path), ADMIN, PASSWORD).status);
        assertEquals(404, server.send(new HttpGet(path), ADMIN, PASSWORD).status);
    }

    /** A script renamed through the API with no filename is stored under its new name, its file name. */
    @Test
    public void restApiScriptRename() throws Exception
    {
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/scripts/id/0"), "<script><name>old.sh</name></script>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // The id is found by matching the whole reply and keeping only the digits of the id
        // element.
        String id = reply.body.replaceAll(".*<id>(\\d+)</id>.*", "$1");
        reply = server.send(TestServer.xml(new HttpPut("/JSSResource/scripts/id/" + id), "<script><name>new.sh</name></script>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // The new name is sent with no filename element, yet the stored file_name must follow the
        // new name.
        assertEquals("new.sh", server.query("SELECT file_name FROM scripts WHERE script_id=" + id));
    }

    /**
     * A mobile device created through the API reads back whole, as XML and as JSON (values
     * it lacks are empty elements); a computer created through it is deleted with its records.
     */
    @Test
    public void restApiDevices() throws Exception
    {
        // A mobile device is posted with a serial number and a udid next to its name.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledevices/id/0"),
                "<mobile_device><general><name>m1</name><serial_number>S1</serial_number><udid>u1</udid></general></mobile_device>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // The JSON request is built here for the same id, but it is sent only after the XML read.
        HttpGet json = new HttpGet("/JSSResource/mobiledevices/id/" + id.group(1));
        json.setHeader("Accept", "application/json");
        // Values the device lacks still appear, as an empty element in XML and as a key in JSON.
        assertTrue(server.send(new HttpGet("/JSSResource/mobiledevices/id/" + id.group(1)), ADMIN, PASSWORD).body.contains("<itunes_store_account_is_active>"));
        assertTrue(server.send(json, ADMIN, PASSWORD).body.contains("\"itunes_store_account_is_active\""));
        // once managed and known as an Android, it is among the managed Android devices
        TestServer.execute("UPDATE " + server.database + ".mobile_devices SET is_managed=1 WHERE mobile_device_id=" + id.group(1));
        TestServer.execute("UPDATE " + server.database + ".mobile_devices_denormalized SET model_identifier='Android' WHERE mobile_device_id=" + id.group(1));
        // Exactly one managed Android device is expected, so the helper must find the device whose
        // rows were just changed.
        assertEquals(1, MobileDeviceHelper.getInstance(AndroidHelper.class).getManagedDevices().size());
        // a peripheral sent with an empty computer_id still takes the bar code after it
        assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/peripheraltypes/id/0"), "<peripheral_type><name>Display</name></peripheral_type>"),
                ADMIN, PASSWORD).status);
        // computer_id is sent as an empty element, and the bar code comes after it in the same
        // general block.
        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/peripherals/id/0"),
                "<peripheral><general><type>Display</type><computer_id></computer_id><bar_code_1>B1</bar_code_1></general></peripheral>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // server.query reads a single value, so B1 must be the bar code of the peripheral this
        // test stored.
        assertEquals("B1", server.query("SELECT bar_code_1 FROM peripherals"));

        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>c1</name></general></computer>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // The computer is deleted, and the 404 that follows shows that it can no longer be read.
        assertEquals(200, server.send(new HttpDelete("/JSSResource/computers/id/" + id.group(1)), ADMIN, PASSWORD).status);
        assertEquals(404, server.send(new HttpGet("/JSSResource/computers/id/" + id.group(1)), ADMIN, PASSWORD).status);
    }

    /** A computer search with two terms and an excluded name leaves that computer out. */
    @Test
    public void restApiComputerMatchWithExclusion() throws Exception
    {
        // Three computers: two match lab* and one matches office*.
        for (String name : new String[] {"lab-1", "lab-2", "office-1"})
        {
            assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>" + name + "</name></general></computer>"), ADMIN, PASSWORD).status);
        }
        // The match terms are separated by commas; the term with a leading minus takes lab-2 out
        // of what lab* would return.
        String body = server.send(new HttpGet("/JSSResource/computers/match/lab*,office*,-lab-2"), ADMIN, PASSWORD).body;
        // One assertion checks all three names, so a failure prints the whole reply body.
        assertTrue(body, body.contains("<name>lab-1</name>") && body.contains("<name>office-1</name>") && !body.contains("<name>lab-2</name>"));
    }

    /** A static mobile device group naming an unknown device is refused, as its update is. */
    @Test
    public void restApiMobileDeviceGroupWithUnknownDevice() throws Exception
    {
        // Device 999 is expected not to exist, and the create is refused with 409.
        assertEquals(409, server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledevicegroups/id/0"), "<mobile_device_group><name>g1</name>"
                + "<is_smart>false</is_smart><mobile_devices><mobile_device><id>999</id></mobile_device></mobile_devices></mobile_device_group>"), ADMIN, PASSWORD).status);
    }

    /** A mobile device app whose Self Service icon is gone still reads back. */
    @Test
    public void restApiAppWithoutItsIcon() throws Exception
    {
        // The create status is not checked here; the id match that follows fails if the create did
        // not return an id.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledeviceapplications/id/0"),
                "<mobile_device_application><general><name>a1</name><bundle_id>com.example.a1</bundle_id><version>1</version></general></mobile_device_application>"), ADMIN, PASSWORD);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // Attachment 999 is expected not to exist, so the app now points at an icon that is
        // missing.
        TestServer.execute("UPDATE " + server.database + ".mobile_device_apps SET icon_attachment_id=999 WHERE mobile_device_app_id=" + id.group(1));
        // The SelfService subset is the part that reads the icon; it must still answer 200 and not
        // an error.
        reply = server.send(new HttpGet("/JSSResource/mobiledeviceapplications/id/" + id.group(1) + "/subset/SelfService"), ADMIN, PASSWORD);
        assertEquals(reply.body, 200, reply.status);
    }

    /** An invitation's message sent URL-encoded is kept decoded. */
    @Test
    public void restApiInvitationWithEncodedMessage() throws Exception
    {
        // The message is sent percent-encoded, and the status of this request is not checked.
        server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledeviceinvitations/id/0"),
                "<mobile_device_invitation><message>Enroll%20here%3A%20%25%40</message></mobile_device_invitation>"), ADMIN, PASSWORD);
        // Only the decoded text is matched; COUNT comes back as the string "1", so exactly one
        // invitation must hold it.
        assertEquals("1", server.query("SELECT COUNT(*) FROM mobile_device_management_invitations WHERE message='Enroll here: %@'"));
    }

    /**
     * A file uploaded through /JSSResource/fileuploads is stored: a computer's and a mobile
     * device's attachment (the computer's shown in its Purchasing subset) and a policy's Self
     * Service icon; an unknown id is not found.
     */
    @Test
    public void restApiFileUploads() throws Exception
    {
        // A computer is created first, so the upload below has an object to attach to.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>c2</name></general></computer>"), ADMIN, PASSWORD);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // TestServer.file sends a named file with its content type to the upload path for the
        // object's kind and id.
        reply = server.send(TestServer.file(new HttpPost("/JSSResource/fileuploads/computers/id/" + id.group(1)), "notes.txt", "text/plain",
                "warranty".getBytes(StandardCharsets.UTF_8)), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // The count covers the whole attachment_assignments table, so it also counts attachments
        // that earlier tests in the shared database left behind.
        assertEquals(1, server.count("attachment_assignments"));
        // The attachment shows in the computer's Purchasing subset under the file name it was
        // uploaded with.
        reply = server.send(new HttpGet("/JSSResource/computers/id/" + id.group(1) + "/subset/Purchasing"), ADMIN, PASSWORD);
        assertTrue(reply.body, reply.body.contains("<filename>notes.txt</filename>"));

        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledevices/id/0"),
                "<mobile_device><general><name>m2</name><serial_number>S2</serial_number><udid>u2</udid></general></mobile_device>"), ADMIN, PASSWORD);
        id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // The mobile device upload adds a second row to the same table; the expected count rises
        // from 1 to 2.
        reply = server.send(TestServer.file(new HttpPost("/JSSResource/fileuploads/mobiledevices/id/" + id.group(1)), "notes.txt", "text/plain",
                "warranty".getBytes(StandardCharsets.UTF_8)), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        assertEquals(2, server.count("attachment_assignments"));

        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/policies/id/0"), "<policy><general><name>p2</name></general></policy>"), ADMIN, PASSWORD);
        id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // For a policy the uploaded PNG becomes its Self Service icon, and the file name shows in
        // the policy's XML.
        reply = server.send(TestServer.file(new HttpPost("/JSSResource/fileuploads/policies/id/" + id.group(1)), "p2.png", "image/png", TestDatabase.png()),
                ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        reply = server.send(new HttpGet("/JSSResource/policies/id/" + id.group(1)), ADMIN, PASSWORD);
        assertTrue(reply.body, reply.body.contains("<filename>p2.png</filename>"));
        // A second icon with an upper-case name and extension is accepted for the same policy.
        reply = server.send(TestServer.file(new HttpPost("/JSSResource/fileuploads/policies/id/" + id.group(1)), "P3.PNG", "image/png", TestDatabase.png()),
                ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);

        // Uploads to id 9999, which no computer or mobile device is expected to have, answer 404
        // for both kinds.
        assertEquals(404, server.send(TestServer.file(new HttpPost("/JSSResource/fileuploads/computers/id/9999"), "notes.txt", "text/plain",
                "warranty".getBytes(StandardCharsets.UTF_8)), ADMIN, PASSWORD).status);
        assertEquals(404, server.send(TestServer.file(new HttpPost("/JSSResource/fileuploads/mobiledevices/id/9999"), "notes.txt", "text/plain",
                "warranty".getBytes(StandardCharsets.UTF_8)), ADMIN, PASSWORD).status);
    }

    /** A saved mobile device search reads back through /JSSResource/savedsearches. */
    @Test
    public void restApiSavedSearchOfAnyType() throws Exception
    {
        // The search is created through the mobile-device-specific path and then read back through
        // the generic savedsearches path.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/advancedmobiledevicesearches/id/0"),
                "<advanced_mobile_device_search><name>Tablets</name></advanced_mobile_device_search>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        reply = server.send(new HttpGet("/JSSResource/savedsearches/id/" + id.group(1)), ADMIN, PASSWORD);
        assertEquals(reply.body, 200, reply.status);
        // No criteria were sent, so the saved search must report a criteria list of size 0.
        assertTrue(reply.body, reply.body.contains("<name>Tablets</name>") && reply.body.contains("<criteria><size>0</size></criteria>"));
        assertEquals(200, server.send(new HttpDelete("/JSSResource/advancedmobiledevicesearches/id/" + id.group(1)), ADMIN, PASSWORD).status);
    }

    /**
     * Extension attribute values set through the API, one by ID and one by name, on ten new
     * computers, mobile devices and users (each deleted once read) are all kept.
     */
    @Test
    public void restApiExtensionAttributeValues() throws Exception
    {
        // Each row holds the element name, the resource path and a format for the object's body;
        // %1$d uses the same index more than once, so for i = 3 the mobile device gets name ea3,
        // serial EA3 and udid ea3, which differ for every i.
        String[][] kinds = {{"computer", "computers", "<general><name>ea%d</name></general>"},
                {"mobile_device", "mobiledevices", "<general><name>ea%1$d</name><serial_number>EA%1$d</serial_number><udid>ea%1$d</udid></general>"},
                {"user", "users", "<name>ea%d</name>"}};
        for (String[] kind : kinds)
        {
            // Dropping the trailing "s" from the resource path gives the attribute path, for
            // example "mobiledevices" gives /JSSResource/mobiledeviceextensionattributes/id/0.
            String attributes = "/JSSResource/" + kind[1].substring(0, kind[1].length() - 1) + "extensionattributes/id/0";
            String element = kind[0] + "_extension_attribute";
            String[] ids = new String[2];
            // Two text-field attributes are made for each kind; ids[0] holds Tag (a = 0) and
            // ids[1] holds Owner.
            for (int a = 0; a < 2; a++)
            {
                TestServer.Reply reply = server.send(TestServer.xml(new HttpPost(attributes), "<" + element + "><name>" + (a == 0 ? "Tag" : "Owner")
                        + "</name><input_type><type>Text Field</type></input_type></" + element + ">"), ADMIN, PASSWORD);
                assertEquals(reply.body, 201, reply.status);
                Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
                assertTrue(reply.body, id.find());
                ids[a] = id.group(1);
            }
            // Ten objects are made per kind, so a value stored for one object cannot pass as a
            // value of another.
            for (int i = 0; i < 10; i++)
            {
                TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/" + kind[1] + "/id/0"),
                        "<" + kind[0] + ">" + String.format(kind[2], i) + "</" + kind[0] + ">"), ADMIN, PASSWORD);
                assertEquals(reply.body, 201, reply.status);
                Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
                assertTrue(reply.body, id.find());
                String path = "/JSSResource/" + kind[1] + "/id/" + id.group(1);
                // In a single PUT, Tag is addressed by its id and Owner by its name, so both ways
                // of naming an attribute are used.
                reply = server.send(TestServer.xml(new HttpPut(path), "<" + kind[0] + "><extension_attributes>"
                        + "<extension_attribute><id>" + ids[0] + "</id><value>tag" + i + "</value></extension_attribute>"
                        + "<extension_attribute><name>Owner</name><value>owner" + i + "</value></extension_attribute>"
                        + "</extension_attributes></" + kind[0] + ">"), ADMIN, PASSWORD);
                assertEquals(reply.body, 201, reply.status);
                reply = server.send(new HttpGet(path), ADMIN, PASSWORD);
                // Each attribute must read back with its id, name, type String and value, in that
                // order; the message names the kind and the index.
                assertTrue(kind[0] + " " + i + ": " + reply.body, reply.body.contains("<id>" + ids[0] + "</id><name>Tag</name><type>String</type><value>tag" + i + "</value>")
                        && reply.body.contains("<id>" + ids[1] + "</id><name>Owner</name><type>String</type><value>owner" + i + "</value>"));
                assertEquals(200, server.send(new HttpDelete(path), ADMIN, PASSWORD).status);
            }
        }
    }

    /** The computer check-in settings saved through the API read back from the database. */
    @Test
    public void restApiComputerCheckIn() throws Exception
    {
        // The check-in frequency is set to 30 through the API.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPut("/JSSResource/computercheckin"),
                "<computer_check_in><check_in_frequency>30</check_in_frequency></computer_check_in>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // refresh runs before the static getter, so the value read is the one the API just saved.
        new ClientCheckInHelper().refresh();
        assertEquals(30, ClientCheckInHelper.getClientCheckIn().getCheckInFrequency());
    }

    /** A package read in detail, as its contents are sent to the agent, lists each of its files once however often it is read. */
    @Test
    public void restApiPackageDetails() throws Exception
    {
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/packages/id/0"),
                "<package><name>Tools.pkg</name><filename>Tools.pkg</filename></package>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        String id = reply.body.replaceAll(".*<id>(\\d+)</id>.*", "$1");
        // A file row of type app is inserted straight into package_objects for the new package.
        TestServer.execute("INSERT INTO " + server.database + ".package_objects (package_id, type, file_name, path, version) VALUES (" + id
                + ", 'app', 'Tools.app', '/Applications', '1.0')");
        // The result of the first detailed read is thrown away; the second read must still list a
        // single application, so repeated reads must not add the file again.
        PackageHelper.getDetailedPackageByID(id);
        assertEquals(1, PackageHelper.getDetailedPackageByID(id).getApplications().size());
    }

    /** An inventory collection application path sent without its platform is refused. */
    @Test
    public void restApiInventoryCollectionRefusesAPathWithoutPlatform() throws Exception
    {
        // The application path is sent with no platform element, and the save is refused with 409.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPut("/JSSResource/computerinventorycollection"),
                "<computer_inventory_collection><applications><application><path>/Apps/</path></application></applications></computer_inventory_collection>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 409, reply.status);
    }

    /**
     * An Active Directory binding reads back whole by name; a bad mount style in its section
     * is refused, while an empty Likewise section is accepted.
     */
    @Test
    public void restApiDirectoryBindings() throws Exception
    {
        // The binding is created with only a name, a type and a forest.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/directorybindings/id/0"), "<directory_binding><name>AD1</name>"
                + "<type>Active Directory</type><active_directory><forest>corp.example</forest></active_directory></directory_binding>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        reply = server.send(new HttpGet("/JSSResource/directorybindings/name/AD1"), ADMIN, PASSWORD);
        assertTrue(reply.body, reply.body.contains("<forest>corp.example</forest>"));
        // A mount_style of nfs in the Active Directory section makes the update fail with 409.
        assertEquals(409, server.send(TestServer.xml(new HttpPut("/JSSResource/directorybindings/id/" + id.group(1)),
                "<directory_binding><active_directory><mount_style>nfs</mount_style></active_directory></directory_binding>"), ADMIN, PASSWORD).status);
        // A Likewise binding with an empty likewise element is still created.
        assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/directorybindings/id/0"),
                "<directory_binding><name>LW1</name><type>Likewise</type><likewise/></directory_binding>"), ADMIN, PASSWORD).status);
    }

    /** The metrics count the mobile device profiles installed automatically and those in Self Service apart. */
    @Test
    public void restApiProfileDeploymentCounts() throws Exception
    {
        // Each profile is named after its deployment method, so each method has exactly one
        // profile.
        for (String method : new String[] {"Install Automatically", "Make Available in Self Service"})
        {
            TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledeviceconfigurationprofiles/id/0"), "<configuration_profile><general><name>"
                    + method + "</name><deployment_method>" + method + "</deployment_method></general></configuration_profile>"), ADMIN, PASSWORD);
            assertEquals(reply.body, 201, reply.status);
        }
        // Each FreqWrapper is marshalled by JAXB into the same writer, and the combined text is
        // what gets searched.
        StringWriter counts = new StringWriter();
        for (FreqWrapper count : new IOSConfigurationProfileHelper().getFrequencyDistributionMetric())
        {
            JAXB.marshal(count, counts);
        }
        // Removing the whitespace between tags lets each contains check see the subType and its
        // occurrences as neighbours.
        String xml = counts.toString().replaceAll(">\\s+<", "><");
        assertTrue(xml, xml.contains("<subType>Make Available in Self Service</subType><occurrences>1</occurrences>")
                && xml.contains("<subType>Install Automatically</subType><occurrences>1</occurrences>"));
    }

    /** A mobile device configuration profile whose payloads do not parse is refused. */
    @Test
    public void restApiProfileWithBadPayloads() throws Exception
    {
        // The payloads text is not a property list, and the create is refused with 409.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledeviceconfigurationprofiles/id/0"),
                "<configuration_profile><general><name>P1</name><payloads>not a plist</payloads></general></configuration_profile>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 409, reply.status);
    }

    /**
     * No credentials, a wrong password, and an account without the object's privilege are
     * unauthorized (401); an account of one site, whose password holds a plus and a percent sign,
     * reads its site and is forbidden (403) another site's objects.
     */
    @Test
    public void restApiRefusesWithoutThePrivilege() throws Exception
    {
        // Two sites are created so that the account can be limited to one of them and tested
        // against the other.
        Site north = new Site();
        north.setName("North");
        Site south = new Site();
        south.setName("South");
        assertTrue(north.create(null) && south.create(null));
        // The finally block deletes the sites even when an assertion fails; the account created
        // here is not removed.
        try
        {
            // The account has site access, its current site is North, and its only privilege is
            // Read Sites.
            Account account = new Account();
            account.setName("north");
            account.setNewPassword("North+1%23");
            account.setAccessLevel(Account.SITE_ACCESS);
            account.setCurrentSiteID(north.getID(), false);
            account.setAccountStatus(Account.AccountStatus.Enabled);
            account.addPrivilege(new Privilege("Read Sites"));
            assertTrue(account.create(null));

            // A request with no credentials at all is refused with 401.
            assertEquals(401, server.send(new HttpGet("/JSSResource/categories"), null, null).status);
            assertEquals(401, server.send(new HttpGet("/JSSResource/categories"), ADMIN, "wrong").status);
            // Valid credentials without the categories privilege also get 401, not 403.
            assertEquals(401, server.send(new HttpGet("/JSSResource/categories"), "north", "North+1%23").status);
            // Reading its own site succeeds; reading the other site gives 403, which sets a wrong
            // site apart from a missing privilege.
            assertEquals(200, server.send(new HttpGet("/JSSResource/sites/id/" + north.getID()), "north", "North+1%23").status);
            assertEquals(403, server.send(new HttpGet("/JSSResource/sites/id/" + south.getID()), "north", "North+1%23").status);
        }
        finally
        {
            north.delete(null);
            south.delete(null);
        }
    }

    /** An account with group access is read with each group's own site, not the account's. */
    @Test
    public void restApiGroupAccessAccountShowsItsGroupsSite() throws Exception
    {
        // The site is deleted in the finally block below; the group and the account stay in the
        // database.
        Site east = new Site();
        east.setName("East");
        assertTrue(east.create(null));
        try
        {
            AccountGroup group = new AccountGroup();
            group.setName("East Staff");
            // The group, not the account, carries the site access and the East site.
            group.setAccessLevel(AccountGroup.SITE_ACCESS);
            group.setSiteID(east.getID());
            assertTrue(group.create(null));
            Account account = new Account();
            account.setName("easterner");
            account.setNewPassword("Easterner-123");
            account.setAccessLevel(Account.GROUP_BASED_ACCESS);
            account.setAccountStatus(Account.AccountStatus.Enabled);
            // The group id is added directly to the account's membership list before the account
            // is created.
            account.getGroupMembershipIDs().add(group.getID());
            assertTrue(account.create(null));

            // The account is read back by its user id, which the create has just set.
            TestServer.Reply reply = server.send(new HttpGet("/JSSResource/accounts/userid/" + account.getID()), ADMIN, PASSWORD);
            assertEquals(reply.body, 200, reply.status);
            // The group's name must be followed by East's site id and name, which shows the
            // group's own site and not the account's.
            assertTrue(reply.body, reply.body.contains("<name>East Staff</name><site><id>" + east.getID() + "</id><name>East</name></site>"));
        }
        finally
        {
            east.delete(null);
        }
    }

    /**
     * A log flush and a command through /managedpreferences need their own privilege (401
     * without it, also when the body names the log); a flush whose id is not a number is refused.
     */
    @Test
    public void restApiFlushAndCommandNeedTheirPrivilege() throws Exception
    {
        // This account holds only the managed preference profiles privilege, which is not enough
        // for a log flush or a command.
        TestServer.createAccount("profiles", "Profiles-123", "Create Managed Preference Profiles");
        // The body names the policy log, an interval of one day and an empty computer list.
        String flush = "<logflush><log>policy</log><interval>one day</interval><computers/></logflush>";
        assertEquals(401, server.send(TestServer.xml(new HttpPost("/JSSResource/logflush"), flush), "profiles", "Profiles-123").status);
        assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/logflush"), flush), ADMIN, PASSWORD).status);
        // The id in the path is not a number, so the delete is refused with 400; the space in the
        // interval is sent as %20.
        assertEquals(400, server.send(new HttpDelete("/JSSResource/logflush/policy/id/x/interval/one%20day"), ADMIN, PASSWORD).status);

        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/mobiledevices/id/0"),
                "<mobile_device><general><name>m3</name><serial_number>S3</serial_number><udid>u3</udid></general></mobile_device>"), ADMIN, PASSWORD);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        // An UpdateInventory command aimed at the mobile device just created.
        String command = "<mobile_device_command><general><command>UpdateInventory</command></general><mobile_devices><mobile_device><id>"
                + id.group(1) + "</id></mobile_device></mobile_devices></mobile_device_command>";
        // The command goes to the managedpreferences path; the limited account gets 401 and the
        // admin gets 201 for the same body.
        assertEquals(401, server.send(TestServer.xml(new HttpPost("/JSSResource/managedpreferences/name/x"), command), "profiles", "Profiles-123").status);
        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/managedpreferences/name/x"), command), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
    }

    /**
     * Webhooks saved for REST API operations are posted, as JSON or XML, to their URL when
     * the API is used.
     */
    @Test
    public void webhookPostsTheEvent() throws Exception
    {
        // The receiver runs on its own thread, so the posts are handed to the test thread through
        // a blocking queue.
        final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, which webhook() reads back to build the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", (HttpExchange exchange) -> {
            // Each post is stored as method, content type and body, for example "POST
            // application/json {...}".
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 with no body; close ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // Two webhooks react to the same event type and differ only in content type.
        Webhook json = webhook("API use (JSON)", "application/json", receiver);
        Webhook xml = webhook("API use (XML)", "text/xml", receiver);
        try
        {
            // This single API call is the operation that both webhooks report.
            assertEquals(200, server.send(new HttpGet("/JSSResource/buildings"), ADMIN, PASSWORD).status);
            // Each poll waits up to ten seconds; the queue keeps arrival order, so a non-null
            // second post means the first one arrived too.
            String first = posts.poll(10, TimeUnit.SECONDS);
            String second = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull("no webhook post", second);
            // The two posts can arrive in either order, so the JSON one is picked by its content
            // type.
            String post = first.contains("application/json") ? first : second;
            assertTrue(post, post.startsWith("POST application/json "));
            // The JSON starts at the first brace, after the method and content type that the
            // receiver put in front.
            JsonNode event = new ObjectMapper().readTree(post.substring(post.indexOf('{')));
            assertEquals("RestAPIOperation", event.get("webhook").get("webhookEvent").asText());
            assertEquals("API use (JSON)", event.get("webhook").get("name").asText());
            assertEquals("GET", event.get("event").get("restAPIOperationType").asText());
            // Whichever post is not the JSON one must be the XML post.
            post = first.contains("application/json") ? second : first;
            assertTrue(post, post.startsWith("POST text/xml ") && post.contains("<webhookEvent>RestAPIOperation</webhookEvent>"));
        }
        finally
        {
            // Both webhooks are deleted and the receiver is stopped, so the webhooks no longer aim
            // at this test's port in later tests.
            json.delete(null);
            xml.delete(null);
            receiver.stop(0);
        }
    }

    /**
     * Saves a webhook for REST API operations that posts to the receiver's /hook path on its bound
     * port, and fails the test if the save fails.
     */
    private static Webhook webhook(String name, String contentType, HttpServer receiver)
    {
        Webhook webhook = new Webhook();
        webhook.setName(name);
        webhook.setContentType(contentType);
        webhook.setUrl("http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");
        webhook.setEventType(EventType.EventTypeIdentifier.RestAPIOperation);
        assertTrue(webhook.create(null));
        return webhook;
    }

    /**
     * A SCEP challenge asked of the notification centre, as the agent's SCEP challenge command
     * asks it, reaches the Microsoft SCEP monitor that the start loaded, which reads the challenge
     * off the NDES admin page with the stored (encrypted) account.
     */
    @Test
    public void scepChallengeThroughTheNotificationCentre() throws Exception
    {
        // A local HTTP server answers as the SCEP admin page at the path the stored admin URL
        // points to.
        HttpServer ndes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ndes.createContext("/certsrv/mscep_admin/", (HttpExchange exchange) -> {
            // Only Basic credentials for the domain user and its password are accepted; any other
            // request gets 401 with a Basic challenge, so a client that waits for a challenge
            // before sending credentials receives one.
            String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("CORP\\ndes:s3cret".getBytes(StandardCharsets.UTF_8));
            // The page is encoded as UTF-16LE, and the challenge sits inside a bold element with
            // spaces around it.
            byte[] page = "<HTML><P> The enrollment challenge password is: <B> 5A9D0D7E5CB6C9C1 </B><P></HTML>".getBytes("UTF-16LE");
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ndes\"");
                exchange.sendResponseHeaders(401, -1);
            }
            else
            {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // The stated length is the byte length of the encoded page, not its character
                // count.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        ndes.start();
        // The row is inserted over a plain JDBC connection to the server's database;
        // TestServer.USER serves as both the user name and the password.
        try (Connection connection = DriverManager.getConnection(TestServer.SERVER + server.database, TestServer.USER, TestServer.USER);
                PreparedStatement insert = connection.prepareStatement("INSERT INTO ms_scep_challenge_configurations "
                        + "(payload_identifier, configuration_profile_id, admin_url, username, password_encrypted) VALUES (?, -1, ?, ?, ?)"))
        {
            // This payload identifier, together with profile id -1, marks the row that
            // lookupForManagementFrameworkSettings reads.
            insert.setString(1, MicrosoftSCEPChallengeConfiguration.MANAGEMENT_FRAMEWORK_IDENTIFIER);
            insert.setString(2, "http://127.0.0.1:" + ndes.getAddress().getPort() + "/certsrv/mscep_admin/");
            insert.setString(3, "CORP\\ndes");
            // The password is stored encrypted with the server's data key, as the server stores
            // it, so the monitor has to decrypt it to build the Basic header.
            insert.setString(4, PasswordService.encrypt("s3cret"));
            insert.execute();

            // The expected challenge has no spaces around it, unlike the page, so the value must
            // be trimmed on the way through the notification centre.
            assertEquals("5A9D0D7E5CB6C9C1", JAMFEventNotificationCenter.getInstance()
                    .notifyForMSScepChallenge(MicrosoftSCEPChallengeConfiguration.lookupForManagementFrameworkSettings()));
        }
        finally
        {
            ndes.stop(0);
        }
    }

    /** Cisco ISE asks the integration's service URL for the server's MDM details and a device's state. */
    @Test
    public void ciscoIseEndpoint() throws Exception
    {
        NetworkIntegration ise = new NetworkIntegration();
        ise.setName("ISE");
        assertTrue(ise.create(null));
        // The service URL holds the integration's own path; only the part from
        // /networkIntegrationEndpoint/1/ onward is sent to the test server.
        String url = ise.getServiceUrl();
        String path = url.substring(url.indexOf("/networkIntegrationEndpoint/1/")) + "/ciscoise/mdminfo";

        // Without credentials the endpoint gives 401; with an unknown path segment in place of the
        // integration's it gives 404.
        assertEquals(401, server.send(new HttpGet(path), null, null).status);
        assertEquals(404, server.send(new HttpGet("/networkIntegrationEndpoint/1/none/ciscoise/mdminfo"), ADMIN, PASSWORD).status);
        TestServer.Reply reply = server.send(new HttpGet(path), ADMIN, PASSWORD);
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("<name>mdminfo</name>"));
        // The base is the integration's path without the mdminfo suffix, and the api_path in the
        // reply must start with it.
        String base = path.substring(0, path.length() - "/ciscoise/mdminfo".length());
        assertTrue(reply.body, reply.body.contains("<api_path>" + base));

        // a computer created through the API is listed whole and found by its MAC address; an
        // unknown address is not enrolled
        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>Lab Mac</name>"
                + "<mac_address>00:11:22:33:44:55</mac_address><serial_number>C02LAB</serial_number></general></computer>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        reply = server.send(new HttpGet("/JSSResource/computers/subset/basic"), ADMIN, PASSWORD);
        assertTrue(reply.body, reply.body.contains("<serial_number>C02LAB</serial_number>"));
        // The device is looked up by its MAC address from position 0, and the reply must give both
        // the address and the serial number.
        reply = server.send(new HttpGet(base + "/ciscoise/devices/0/macaddress/00:11:22:33:44:55/all"), ADMIN, PASSWORD);
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("<macaddress>00:11:22:33:44:55</macaddress>")
                && reply.body.contains("<serial_number>C02LAB</serial_number>"));
        // An address that no device has still answers, with register_status false and a
        // not-enrolled message.
        reply = server.send(new HttpGet(base + "/ciscoise/devices/0/macaddress/66:77:88:99:AA:BB/all"), ADMIN, PASSWORD);
        assertTrue(reply.body, reply.body.contains("<register_status>false</register_status>")
                && reply.body.contains("Device is not enrolled"));
        // the page after one that ended on an unknown address starts at the next address
        reply = server.send(new HttpGet(base + "/ciscoise/devices/0_66:77:88:99:AA:BA/macaddress/66:77:88:99:AA:BB/all"), ADMIN, PASSWORD);
        assertTrue(reply.body, reply.body.contains("<macaddress>66:77:88:99:AA:BB</macaddress>"));

        // an account that reads the integration but not computers gets an answer without them
        TestServer.createAccount("ise", "Ise-12345", "Read Network Integration");
        reply = server.send(new HttpGet(base + "/ciscoise/devices/0/compliance/false/all"), "ise", "Ise-12345");
        assertEquals(reply.body, 200, reply.status);
        // The compliance query still answers 200, but the serial number of the computer created
        // above must not appear.
        assertTrue(reply.body, !reply.body.contains("C02LAB"));
    }

    /**
     * The start saves the cache configuration of the property files to the database, and
     * the Ehcache manager runs under the unique id saved there.
     */
    @Test
    public void cacheConfigurationSyncedAtStart() throws Exception
    {
        String uniqueId;
        // The first row of jss_cache_configuration holds the values that the start copied from the
        // property files.
        try (Connection connection = DriverManager.getConnection(TestServer.SERVER + server.database, TestServer.USER, TestServer.USER);
                ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM jss_cache_configuration"))
        {
            assertTrue(rs.next());
            assertEquals("ehcache", rs.getString("cache_type"));
            assertEquals(180, rs.getInt("time_to_live_seconds"));
            assertEquals("100M", rs.getString("ehcache_max_bytes_local_heap"));
            // The unique id read here is the one the cache manager's MBean name has to carry.
            uniqueId = rs.getString("cache_unique_id");
        }
        // The cache manager is found by the MBean name that Ehcache registers: JSSCacheManager_
        // followed by the unique id.
        ObjectName manager = new ObjectName("net.sf.ehcache:type=CacheManager,name=JSSCacheManager_" + uniqueId);
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(manager));
    }

    /** The start registers its MBeans; the REST API operation counter counts API calls. */
    @Test
    public void mbeansCountApiCalls() throws Exception
    {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName counter = new ObjectName("com.pelreren:Context=/,Type=CounterMBean,"
                + "Name=com.pelreren.jss.managementextensions.RestAPIOperationCountMBean");
        // The assertion message lists every MBean under the com.pelreren domain, so a failure
        // shows what was registered.
        assertTrue(mbeans.queryNames(new ObjectName("com.pelreren:*"), null).toString(), mbeans.isRegistered(counter));
        // The count is read before the API call and compared after it.
        long before = (Long) mbeans.getAttribute(counter, "Count");
        assertEquals(200, server.send(new HttpGet("/JSSResource/buildings"), ADMIN, PASSWORD).status);
        // The check asks only for a larger count, not for exactly one more, so other API calls
        // counted at the same time cannot make it fail.
        assertTrue((Long) mbeans.getAttribute(counter, "Count") > before);
    }
}
