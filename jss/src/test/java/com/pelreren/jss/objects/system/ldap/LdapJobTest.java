/*
 * Starts an in-memory UnboundID directory on the loopback address and fills it with one user and
 * one group. It then starts the test server, registers the directory through the REST API as the
 * administrator, and turns on Mac enrollment. All tests share the server, the directory and the
 * directory id that setup fills in. One group of tests queries user and group lookups through the
 * API. Another posts the /enroll/ login form with a browser client, where the directory checks the
 * password. eulaNotRequiredForTheGroup changes the shared enrollment settings and puts them back
 * in a finally block, so the other tests see them unchanged.
 */
package com.pelreren.jss.objects.system.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentAccessGroup;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.server.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP: a directory configured through the API, its users looked up and their passwords
 * checked by the directory at an enrollment login. The directory is an in-memory one in the test.
 */
public class LdapJobTest
{
    /**
     * Sent as the User-Agent of every /enroll/ request, matching the Mac enrollment that setup
     * turns on.
     */
    private static final String MAC = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/603.3.8 (KHTML, like Gecko) Version/10.1.2 Safari/603.3.8";

    private static TestServer server;
    private static InMemoryDirectoryServer directory;
    /**
     * The id the API assigned to the directory, used to build the lookup paths.
     */
    private static String id;

    @BeforeClass
    public static void startServer() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These bind credentials are the ones the posted configuration's account uses to search
        // the directory.
        config.addAdditionalBindCredentials("cn=reader", "Reader-123");
        // Port 0 lets the system pick a free port. The XML below reads the actual port from
        // getListenPort after listening has started.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so entries may carry attributes such as
        // uidNumber that their object classes do not define.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // The userPassword value is what a login bind is checked against, and uidNumber is what
        // the configuration maps to the user id.
        directory.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "uidNumber: 1001",
                "cn: Jane Doe", "sn: Doe", "mail: jdoe@example.com", "userPassword: Ldap-123");
        // Membership is kept on the group as the member's full DN, matching the group object and
        // use_dn settings in the configuration.
        directory.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff", "gidNumber: 20",
                "member: uid=jdoe,ou=people,dc=example,dc=com");
        directory.startListening();

        server = TestServer.start();
        TestServer.createAdmin();
        // the directory as an administrator enters it
        HttpPost post = TestServer.xml(new HttpPost("/JSSResource/ldapservers/id/0"), "<ldap_server><connection><name>Directory</name><hostname>localhost</hostname>"
                + "<server_type>Custom</server_type><port>" + directory.getListenPort() + "</port><use_ssl>false</use_ssl>"
                + "<authentication_type>simple</authentication_type><account><distinguished_username>cn=reader</distinguished_username>"
                + "<password>Reader-123</password></account><open_close_timeout>5</open_close_timeout><search_timeout>5</search_timeout>"
                + "<referral_response/><use_wildcards>true</use_wildcards><connection_is_used_for>users</connection_is_used_for></connection>"
                + "<mappings_for_users><user_mappings><map_object_class_to_any_or_all>all</map_object_class_to_any_or_all>"
                + "<object_classes>inetOrgPerson</object_classes><search_base>ou=people,dc=example,dc=com</search_base>"
                + "<search_scope>All Subtrees</search_scope><map_user_id>uidNumber</map_user_id><map_username>uid</map_username>"
                + "<map_realname>cn</map_realname><map_email_address>mail</map_email_address><map_user_uuid>entryUUID</map_user_uuid></user_mappings>"
                + "<user_group_mappings><map_object_class_to_any_or_all>all</map_object_class_to_any_or_all><object_classes>groupOfNames</object_classes>"
                + "<search_base>ou=groups,dc=example,dc=com</search_base><search_scope>All Subtrees</search_scope><map_group_id>gidNumber</map_group_id>"
                + "<map_group_name>cn</map_group_name><map_group_uuid>entryUUID</map_group_uuid></user_group_mappings>"
                + "<user_group_membership_mappings><user_group_membership_stored_in>group object</user_group_membership_stored_in>"
                + "<map_user_membership_to_group_field>member</map_user_membership_to_group_field><map_user_membership_use_dn>true</map_user_membership_use_dn>"
                + "</user_group_membership_mappings></mappings_for_users></ldap_server>");
        // Posting to id 0 creates a new directory configuration. A 201 reply body holds the new
        // id.
        TestServer.Reply reply = server.send(post, TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        // The greedy prefix makes the regex take the last <id> in the body, for example
        // "<ldap_server><id>3</id></ldap_server>" gives "3". If no <id> is found, the whole body
        // is kept unchanged.
        id = reply.body.replaceAll("(?s).*<id>(\\d+)</id>.*", "$1");
        // Macs may enroll at /enroll/ (by default all directory users may)
        Enrollment enrollment = EnrollmentHelper.getEnrollment();
        enrollment.setOsxEnableEnterpriseEnrollment(true);
        // update(null) reports success as true, and the setup fails here otherwise.
        assertTrue(enrollment.update(null));
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // The null checks cover a setup that failed before starting the server or the directory.
        if (server != null)
        {
            server.stop();
        }
        if (directory != null)
        {
            // true also closes the connections still open.
            directory.shutDown(true);
        }
    }

    /** The API finds the directory's user with its attributes, and the group that has it as member. */
    @Test
    public void lookups() throws Exception
    {
        // One match is expected, with uidNumber, uid, cn and mail mapped to uid, username,
        // real_name and email_address.
        TestServer.Reply reply = get("/JSSResource/ldapservers/id/" + id + "/user/jdoe");
        assertTrue(reply.body, reply.body.contains("<size>1</size>") && reply.body.contains("<uid>1001</uid>")
                && reply.body.contains("<username>jdoe</username>") && reply.body.contains("<real_name>Jane Doe</real_name>")
                && reply.body.contains("<email_address>jdoe@example.com</email_address>"));
        // Several usernames are passed comma-separated; the name the directory does not hold is
        // left out of the reply, so the size is 1.
        reply = get("/JSSResource/ldapservers/id/" + id + "/group/staff/user/jdoe,nobody");
        assertTrue(reply.body, reply.body.contains("<size>1</size>") && reply.body.contains("<username>jdoe</username><is_member>Yes</is_member>"));
    }

    /** A directory user logs in at /enroll/ with the directory's password; a wrong one is refused. */
    @Test
    public void enrollmentLogin() throws Exception
    {
        // The GET after the login uses the same client and depends on the login's session carrying
        // over to it.
        try (CloseableHttpClient browser = TestServer.browser())
        {
            String form = "lastPage=login.jsp&username=jdoe&password=";
            // A refused password shows the login form again, recognised by its password field.
            assertTrue(page(browser, form + "Wrong-123").body.contains("name=\"password\""));
            // A correct directory password gets a 302 redirect. The following page must offer the
            // quickadd payload.
            assertEquals(302, page(browser, form + "Ldap-123").status);
            String next = page(browser).body;
            assertTrue(next, next.contains("?payload=quickadd"));
        }
    }

    /** A directory user whose group does not require the EULA enrolls without being shown it. */
    @Test
    public void eulaNotRequiredForTheGroup() throws Exception
    {
        Enrollment enrollment = EnrollmentHelper.getEnrollment();
        // Gives the English process text a EULA, so there is something to show if the group
        // required it.
        enrollment.getEnrollmentProcessTextByLanguageCode().get("en").setEnterpriseEULA("Terms of use");
        requireEula(enrollment, false);
        try (CloseableHttpClient browser = TestServer.browser())
        {
            assertEquals(302, page(browser, "lastPage=login.jsp&username=jdoe&password=Ldap-123").status);
            String next = page(browser).body;
            assertTrue(next, next.contains("?payload=quickadd"));
        }
        finally
        {
            // Runs even when an assertion fails, so the shared enrollment settings are restored
            // for the other tests.
            enrollment.getEnrollmentProcessTextByLanguageCode().get("en").setEnterpriseEULA("");
            requireEula(enrollment, true);
        }
    }

    /**
     * Sets the flag on every access group of the enrollment and stores the change, failing the
     * test if storing fails.
     */
    private static void requireEula(Enrollment enrollment, boolean require)
    {
        for (EnrollmentAccessGroup group : enrollment.getAccessGroups())
        {
            group.setRequireEULA(require);
        }
        assertTrue(enrollment.update(null));
    }

    /**
     * Sends an administrator-authenticated GET and fails the test on any status other than 200.
     */
    private static TestServer.Reply get(String path) throws Exception
    {
        TestServer.Reply reply = server.send(new HttpGet(path), TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
        assertEquals(reply.body, 200, reply.status);
        return reply;
    }

    private static TestServer.Reply page(CloseableHttpClient browser, String... form) throws Exception
    {
        // Without a form string it sends a GET; with one it POSTs form[0] as a URL-encoded body.
        // Any further strings are ignored.
        HttpRequestBase request = form.length == 0 ? new HttpGet(server.url + "/enroll/") : new HttpPost(server.url + "/enroll/");
        if (form.length > 0)
        {
            ((HttpPost) request).setEntity(new StringEntity(form[0], "UTF-8"));
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        request.setHeader("User-Agent", MAC);
        return new TestServer.Reply(browser.execute(request));
    }
}
