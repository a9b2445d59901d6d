/*
 * Starts one TestServer for the whole class, creates the first account, and drives the server's
 * pages over HTTP the way a browser would. Each test opens its own client from
 * TestServer.browser(), logs in through login() and sends requests through send(), which wraps
 * each response in a TestServer.Reply. submit() cuts the first form out of a fetched page with
 * regular expressions and posts it back with the page's own field values, so tests change only the
 * fields they name. The server and its database stay up across tests, so tests that change shared
 * settings (password policy, single sign-on, a site) undo them in finally blocks.
 */
package com.pelreren.jss.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.migration.UserMigration;
import com.pelreren.jss.server.TestServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web interface of a running server, after its first account exists: logging in and out,
 * the licence check in front of every page, SAML single sign-on as far as it goes without an
 * identity provider, and pages past the licence check (TestServer.PAST_CHECK) used as a browser
 * uses them.
 */
public class WebInterfaceTest
{
    /**
     * Shared by every test; set once in startServer and stopped in stopServer.
     */
    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.start();
        TestServer.createAdmin();
        // the first page asked for once an account exists closes the setup assistant
        assertEquals(302, server.send(new HttpGet("/"), null, null).status);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // If TestServer.start threw, server is still null and there is nothing to stop.
        if (server != null)
        {
            server.stop();
        }
    }

    /** A wrong password keeps the login page, the right one opens a session, logout ends it. */
    @Test
    public void logInAndOut() throws Exception
    {
        // Every request in this block goes through the same client, so the login below holds for
        // the later page requests until logout ends it.
        try (CloseableHttpClient browser = TestServer.browser())
        {
            TestServer.Reply reply = send(browser, new HttpGet(server.url + "/index.html"));
            assertTrue(reply.body, reply.body.contains("<h1>Log In</h1>"));

            // A wrong password is answered with the login page itself (200 and an error text), not
            // a redirect.
            reply = send(browser, login("/index.html", TestServer.ADMIN, "wrong"));
            assertEquals(200, reply.status);
            assertTrue(reply.body, reply.body.contains("The username or password you entered is incorrect"));

            // The right password redirects (302) back to the page named in the login URL; the next
            // request for that page then passes the login and is sent on to the activation code
            // page, because no activation code is stored.
            reply = send(browser, login("/index.html", TestServer.ADMIN, TestServer.ADMIN_PASSWORD));
            assertEquals(302, reply.status);
            assertTrue(reply.header("Location").endsWith("/index.html"));
            assertTrue(send(browser, new HttpGet(server.url + "/index.html")).header("Location").endsWith("activationCode.html"));

            reply = send(browser, new HttpGet(server.url + "/logout.html"));
            assertTrue(reply.body, reply.body.contains("You have been logged out."));
            reply = send(browser, new HttpGet(server.url + "/index.html"));
            assertTrue(reply.body, reply.body.contains("<h1>Log In</h1>"));
        }
    }

    /** With a lockout set in the password policy, too many wrong passwords lock the account. */
    @Test
    public void wrongPasswordsLockTheAccount() throws Exception
    {
        Account account = new Account();
        account.setName("forgetful");
        account.setNewPassword("Forgetful-123");
        account.setAccountStatus(Account.AccountStatus.Enabled);
        assertTrue(account.create(null));
        // A limit of 2 means the two wrong attempts below use it up, so the third attempt is
        // refused with a 200 and the locked message, even though its password is right.
        TestServer.execute("INSERT INTO " + server.database + ".password_policy (lock_out_after_attempts) VALUES (2)");
        try (CloseableHttpClient browser = TestServer.browser())
        {
            send(browser, login("/index.html", "forgetful", "wrong"));
            send(browser, login("/index.html", "forgetful", "wrong"));
            TestServer.Reply reply = send(browser, login("/index.html", "forgetful", "Forgetful-123"));
            assertEquals(200, reply.status);
            assertTrue(reply.body, reply.body.contains("the account is locked"));
        }
        finally
        {
            // Removes the policy row so that later logins in other tests are not locked out.
            TestServer.execute("DELETE FROM " + server.database + ".password_policy");
        }
    }

    /** With no activation code, any page of a logged in administrator leads to the activation code page. */
    @Test
    public void pagesLeadToTheActivationCodePage() throws Exception
    {
        try (CloseableHttpClient browser = TestServer.browser())
        {
            send(browser, login("/index.html", TestServer.ADMIN, TestServer.ADMIN_PASSWORD));
            // Without the TestServer.PAST_CHECK prefix, the page is put behind the licence check,
            // which redirects to the activation code page.
            TestServer.Reply reply = send(browser, new HttpGet(server.url + "/categories.html"));
            assertEquals(302, reply.status);
            assertTrue(reply.header("Location"), reply.header("Location").endsWith("activationCode.html"));

            // The activation code page itself is answered with 200 rather than redirected, so the
            // check has a page to send the browser to.
            reply = send(browser, new HttpGet(server.url + "/activationCode.html?id=0&o=r"));
            assertEquals(200, reply.status);
            assertTrue(reply.body, reply.body.contains("<th>Activation Code</th>"));
        }
    }

    /**
     * With single sign-on turned on and an identity provider's metadata file stored, the
     * server offers its own service provider metadata and sends /saml/login to the identity
     * provider with an authentication request.
     */
    @Test
    public void samlMetadataAndLogin() throws Exception
    {
        // turned off, there is no metadata
        TestServer.Reply reply = server.send(new HttpGet("/saml/metadata"), null, null);
        assertTrue(reply.body, !reply.body.contains("EntityDescriptor"));

        SSOSettings settings = new SSOSettings(SSOSettingsHelper.getSsoSettings());
        settings.setEnabledJss(true);
        settings.setProviderName("Other");
        settings.setOtherProviderTypeName("Test IdP");
        // The entity ID is the server's own metadata URL, and the metadata reply below is checked
        // to carry exactly that value.
        settings.setEntityID(server.url + "/saml/metadata");
        settings.setMetadataFileName("idp.xml");
        settings.setFederationMetadataFile(IDP_METADATA.getBytes(StandardCharsets.UTF_8));
        assertTrue(settings.update(null));
        try
        {
            reply = server.send(new HttpGet("/saml/metadata"), null, null);
            assertEquals(200, reply.status);
            assertTrue(reply.body, reply.body.contains("entityID=\"" + server.url + "/saml/metadata\""));
            assertTrue(reply.body, reply.body.contains("AssertionConsumerService"));

            reply = server.send(new HttpGet("/saml/login"), null, null);
            assertEquals(302, reply.status);
            String location = reply.header("Location");
            assertTrue(location, location.startsWith("https://idp.example/sso?SAMLRequest="));

            // the web interface sends its users there; the failover login is local
            try (CloseableHttpClient browser = TestServer.browser())
            {
                // Once single sign-on is on, a browser with no session is sent to /saml/login
                // instead of the login page.
                assertTrue(send(browser, new HttpGet(server.url + "/index.html")).header("Location").endsWith("/saml/login"));
                // The failover query on the login page still accepts the local password; 302 means
                // the login succeeded.
                assertEquals(302, send(browser, login("/index.html?failover", TestServer.ADMIN, TestServer.ADMIN_PASSWORD)).status);
                location = send(browser, new HttpGet(server.url + "/index.html")).header("Location");
                assertTrue(location, location.endsWith("activationCode.html"));
            }
        }
        finally
        {
            // Turning single sign-on off again is needed because otherwise every later test's page
            // requests would be redirected to /saml/login.
            settings.setEnabledJss(false);
            assertTrue(settings.update(null));
        }
    }

    /**
     * A new policy's form, sent as the page sets it, saves the policy; its disk encryption action,
     * left alone, is the policy's own (None).
     */
    @Test
    public void newPolicyFromTheForm() throws Exception
    {
        try (CloseableHttpClient browser = TestServer.browser())
        {
            send(browser, login("/index.html", TestServer.ADMIN, TestServer.ADMIN_PASSWORD));
            TestServer.Reply form = send(browser, new HttpGet(server.url + TestServer.PAST_CHECK + "policies.html?id=-1&o=c"));
            // Every field keeps the value the page gave it; only the name is filled in.
            TestServer.Reply reply = submit(browser, form.body, "FIELD_NAME", "Form Policy");
            assertEquals(reply.body, 302, reply.status);
            // server.query returns the value as text, so the stored disk encryption action is
            // compared with the string "-1".
            assertEquals("-1", server.query("SELECT disk_encryption_action FROM policies WHERE name = 'Form Policy'"));
        }
    }

    /** A saved advanced computer search's name is refused for a second one. */
    @Test
    public void advancedComputerSearchNamesAreUnique() throws Exception
    {
        try (CloseableHttpClient browser = TestServer.browser())
        {
            send(browser, login("/index.html", TestServer.ADMIN, TestServer.ADMIN_PASSWORD));
            // The form is fetched again for each save, and both saves use the same display name;
            // the count of 1 below shows that the second save was refused.
            for (int i = 0; i < 2; i++)
            {
                TestServer.Reply form = send(browser, new HttpGet(server.url + TestServer.PAST_CHECK + "advancedComputerSearches.html?id=-1&o=c"));
                submit(browser, form.body, "FIELD_COMPUTER_DISPLAY_NAME", "Lab Macs", "FIELD_SAVE_SEARCH", "on");
            }
            assertEquals("1", server.query("SELECT COUNT(*) FROM saved_searches WHERE display_name = 'Lab Macs'"));
        }
    }

    /**
     * Each kind of template is listed; the one chosen opens the filled form of a new object, which
     * saves it.
     */
    @Test
    public void templatesMakeObjects() throws Exception
    {
        // Each row holds the template list page, the link text of the template to choose, and the
        // table that the saved object is written to.
        String[][] kinds = {{"computerExtensionAttributeTemplates.html", "Uptime", "extension_attributes"},
                {"userExtensionAttributeTemplates.html", "Uptime", "user_object_extension_attributes"},
                {"licensedSoftwareTemplates.html", "Firefox", "licensed_software"}};
        try (CloseableHttpClient browser = TestServer.browser())
        {
            send(browser, login("/index.html", TestServer.ADMIN, TestServer.ADMIN_PASSWORD));
            for (String[] kind : kinds)
            {
                String list = send(browser, new HttpGet(server.url + TestServer.PAST_CHECK + kind[0])).body;
                // The link text is placed into the pattern unquoted, which works because the names
                // used here contain no regular expression metacharacters.
                Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + kind[1] + "</a>").matcher(list);
                assertTrue(list, link.find());
                // The href comes HTML-escaped from the page, so it is unescaped before it is
                // requested; the reply is a redirect whose Location points at the filled form.
                String edit = send(browser, new HttpGet(server.url + TestServer.PAST_CHECK + StringEscapeUtils.unescapeHtml(link.group(1)))).header("Location");
                // Location may be relative, so it is resolved against the base URL past the
                // licence check.
                TestServer.Reply form = send(browser, new HttpGet(URI.create(server.url + TestServer.PAST_CHECK).resolve(edit)));
                // With no changes, the form is saved exactly as the template filled it, and 302
                // means the save went through.
                assertEquals(form.body, 302, submit(browser, form.body).status);
                // The query reads display_name from the whole table, so it expects this object to
                // be the only row there.
                assertEquals(kind[1], server.query("SELECT display_name FROM " + kind[2]));
            }
        }
    }

    /** A peripheral type's form sent with a blank name is refused and leaves its peripherals' type alone. */
    @Test
    public void blankPeripheralTypeNameLeavesPeripheralsAlone() throws Exception
    {
        // The peripheral type is made through the XML API with the administrator's credentials,
        // and its new ID is read from the first <id> element of the reply.
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/peripheraltypes/id/0"), "<peripheral_type><name>Scanner</name>"
                + "<fields><field><order>0</order><name>Model</name><type>text</type></field></fields></peripheral_type>"), TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(reply.body);
        assertTrue(reply.body, id.find());
        assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/peripherals/id/0"), "<peripheral><general><type>Scanner</type>"
                + "<fields><field><name>Model</name><value>X1</value></field></fields></general></peripheral>"), TestServer.ADMIN, TestServer.ADMIN_PASSWORD).status);
        try (CloseableHttpClient browser = TestServer.browser())
        {
            send(browser, login("/index.html", TestServer.ADMIN, TestServer.ADMIN_PASSWORD));
            // The edit form of the existing type is opened by the ID read above.
            TestServer.Reply form = send(browser, new HttpGet(server.url + TestServer.PAST_CHECK + "peripheralTypes.html?id=" + id.group(1) + "&o=u"));
            // The reply to the blank name is not checked; only its effect on the stored peripheral
            // is checked below.
            submit(browser, form.body, "FIELD_DISPLAY_NAME", "");
        }
        assertEquals("Scanner", server.query("SELECT type FROM peripherals"));
    }

    /** A site's account searching the users for two names finds only the users of its site. */
    @Test
    public void userSearchKeepsToTheAccountsSite() throws Exception
    {
        // The site is deleted in the finally block so that no later test sees it.
        Site west = new Site();
        west.setName("West");
        assertTrue(west.create(null));
        try (CloseableHttpClient browser = TestServer.browser())
        {
            // ann is placed in the West site, and bob is in no site.
            for (String user : new String[] {"<name>ann</name><sites><site><name>West</name></site></sites>", "<name>bob</name>"})
            {
                assertEquals(201, server.send(TestServer.xml(new HttpPost("/JSSResource/users/id/0"), "<user>" + user + "</user>"),
                        TestServer.ADMIN, TestServer.ADMIN_PASSWORD).status);
            }
            UserMigration migration = (UserMigration) new UserMigration().read(null);
            migration.setMigrated(true);
            assertTrue(migration.update(null));
            Account account = new Account();
            account.setName("westerner");
            account.setNewPassword("Westerner-123");
            // Site-level access with West as the current site, plus only the read privilege on
            // users.
            account.setAccessLevel(Account.SITE_ACCESS);
            account.setCurrentSiteID(west.getID(), false);
            account.setAccountStatus(Account.AccountStatus.Enabled);
            account.addPrivilege(new Privilege(new User().getPrivilegeRead()));
            assertTrue(account.create(null));

            send(browser, login("/index.html", "westerner", "Westerner-123"));
            TestServer.Reply reply = send(browser, new HttpGet(server.url + TestServer.PAST_CHECK + "users.html?query=ann,bob"));
            // The query names both users, but only ann belongs to West, so one match is expected.
            assertTrue(reply.body, reply.body.contains("1 User matching"));
        }
        finally
        {
            west.delete(null);
        }
    }

    /**
     * Saves the page's form as a browser sends it with the fields left as the page set them but
     * for the given names and values: each input's value (a checkbox's when checked), each
     * select's selected or else first option and each text area's text.
     */
    private TestServer.Reply submit(CloseableHttpClient browser, String page, String... changes) throws Exception
    {
        // Only the text from the first "<form" up to the first "</form>" is read; a page with no
        // form makes indexOf return -1, and substring then throws.
        String form = page.substring(page.indexOf("<form"), page.indexOf("</form>"));
        List<NameValuePair> fields = new ArrayList<>();
        // Group 1 is the tag name, group 2 its attributes, and group 3 the body up to the matching
        // closing tag, matched lazily and across line breaks; for an input there is no closing
        // tag, so group 3 is null.
        Matcher field = Pattern.compile("<(input|select|textarea)([^>]*)>(?:(.*?)</\\1>)?", Pattern.DOTALL).matcher(form);
        while (field.find())
        {
            String name = attribute(field.group(2), "name");
            String value = attribute(field.group(2), "value");
            if (field.group(1).equals("select"))
            {
                Matcher option = Pattern.compile("<option([^>]*)>([^<]*)").matcher(field.group(3));
                while (option.find())
                {
                    // The first option sets value when the select tag has no value attribute of
                    // its own, and any later selected option overwrites it; for example, options a
                    // and then b marked selected give b, and with none selected they give a.
                    if (value == null || option.group(1).contains(" selected"))
                    {
                        // An option with no value attribute sends its text instead.
                        value = attribute(option.group(1), "value") != null ? attribute(option.group(1), "value") : option.group(2);
                    }
                }
            }
            else if (field.group(1).equals("textarea"))
            {
                value = field.group(3);
            }
            boolean box = field.group(2).contains("type=\"checkbox\"");
            // Fields with no name, submit buttons and unchecked checkboxes are left out, as a
            // browser would leave them out.
            if (name == null || field.group(2).contains("type=\"submit\"") || box && !field.group(2).contains(" checked"))
            {
                continue;
            }
            // A checked checkbox with no value attribute sends "on"; all values are unescaped from
            // their HTML form.
            fields.add(new BasicNameValuePair(name, StringEscapeUtils.unescapeHtml(value != null ? value : box ? "on" : "")));
        }
        // changes holds name and value pairs in turn, so an odd length throws on its last name.
        // Every pair already sent under a name is dropped before the new one is added, so a name
        // the form lacks is simply added.
        for (int i = 0; i < changes.length; i += 2)
        {
            String name = changes[i];
            fields.removeIf(pair -> pair.getName().equals(name));
            fields.add(new BasicNameValuePair(name, changes[i + 1]));
        }
        // This is the pair that the Save button would send; submit buttons were skipped above.
        fields.add(new BasicNameValuePair("action", "Save"));
        // attribute takes the first action attribute in the form text, which is the one on the
        // form tag, and the post goes to that address relative to the base URL past the licence
        // check.
        HttpPost post = new HttpPost(server.url + TestServer.PAST_CHECK + attribute(form, "action"));
        post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
        return send(browser, post);
    }

    /**
     * Returns the value of the first attribute written exactly as name="..." with double quotes,
     * or null if there is none. The leading space keeps a name such as data-name from matching
     * name.
     */
    private static String attribute(String tag, String name)
    {
        Matcher value = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
        return value.find() ? value.group(1) : null;
    }

    private static final String IDP_METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.example/\">"
            + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.example/sso\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";

    /**
     * Builds a login post to the given page without sending it, so the caller chooses which client
     * sends it.
     */
    private HttpPost login(String page, String username, String password) throws Exception
    {
        HttpPost post = new HttpPost(server.url + page);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", username),
                new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));
        return post;
    }

    /**
     * Unlike server.send, which takes only a path, this sends the absolute URL through the
     * caller's client, so the session that client holds comes with the request.
     */
    private static TestServer.Reply send(CloseableHttpClient browser, HttpRequestBase request) throws Exception
    {
        return new TestServer.Reply(browser.execute(request));
    }
}
