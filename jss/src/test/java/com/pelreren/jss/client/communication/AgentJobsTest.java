package com.pelreren.jss.client.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogAction;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.server.TestServer;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ServerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agents that check in through the agent protocol (ClientCommunicationServlet on /client)
 * and the legacy desktop applications (RemoteController, RemoteControllerXML), against a running
 * server: a Mac's inventory and policy check-in, its FileVault 2 key escrow, a distribution
 * server's and an infrastructure manager's check-in.
 */
public class AgentJobsTest
{
    private static final String MAC_UDID = "6F1B0A2C-0000-4000-8000-000000000001";
    private static final String MAC_DEVICE = "<device><uuid>" + MAC_UDID + "</uuid><macAddresses><macAddress>"
            + "<bsdName>en0</bsdName><value>00:11:22:33:44:55</value></macAddress></macAddresses></device>";
    private static final String ADMIN = TestServer.ADMIN;
    private static final String PASSWORD = TestServer.ADMIN_PASSWORD;

    private static TestServer server;
    private static int computerId;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.start();
        TestServer.createAdmin();
        // a managed Mac, as an administrator adds it through the API
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>mac1</name>"
                + "<udid>" + MAC_UDID + "</udid><mac_address>00:11:22:33:44:55</mac_address><serial_number>C02TEST0001</serial_number>"
                + "<remote_management><managed>true</managed><management_username>admin</management_username>"
                + "<management_password>Secret-456</management_password></remote_management></general></computer>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        computerId = Integer.parseInt(reply.body.replaceAll(".*<id>(\\d+)</id>.*", "$1"));
        // the agent binary, which ships in the web application's bin folder
        File binary = new File(ServerUtils.getPathOfFile("bin/jamf"));
        binary.getParentFile().mkdirs();
        Files.write(binary.toPath(), "agent".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        if (server != null)
        {
            server.stop();
        }
    }

    /**
     * The Mac sends its inventory, which updates its record and the searchable copy of it,
     * then checks in for policies with its agent's version and gets the policy scoped to it; another
     * managed Mac gets none, and a computer the server does not know is refused, as its signature
     * cannot be checked. The agent binary is served from bin/.
     */
    @Test
    public void macInventoryAndPolicyCheckIn() throws Exception
    {
        String otherUdid = "6F1B0A2C-0000-4000-8000-000000000002";
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/computers/id/0"), "<computer><general><name>mac2</name>"
                + "<udid>" + otherUdid + "</udid><mac_address>00:11:22:33:44:66</mac_address><remote_management><managed>true</managed>"
                + "<management_username>admin</management_username><management_password>Secret-456</management_password></remote_management></general></computer>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        reply = server.send(TestServer.xml(new HttpPost("/JSSResource/policies/id/0"), "<policy><general><name>Say hello</name>"
                + "<enabled>true</enabled><trigger_checkin>true</trigger_checkin><frequency>Ongoing</frequency></general>"
                + "<scope><computers><computer><id>" + computerId + "</id></computer></computers></scope><files_processes><run_command>echo hello</run_command>"
                + "</files_processes></policy>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);

        String inventory = agent(MAC_DEVICE, "computerinventory", "<computerInventory><ad></ad><barcodes/><partitions/><disks/>"
                + "<bootRom>MBP141.B00</bootRom><platform>Mac</platform><extensionAttributes/><jamfBinaryVersion></jamfBinaryVersion>"
                + "<make>Apple</make><modelIdentifier>MacBookPro14,1</modelIdentifier><computerName>mac1-office</computerName>"
                + "<nicSpeed>n/a</nicSpeed><osBuild>16G29</osBuild><osName>Mac OS X</osName><osVersion>10.12.6</osVersion>"
                + "<opticalDrive></opticalDrive><processorArchitecture>x86_64</processorArchitecture><processorType>Intel Core i5</processorType>"
                + "<reportedIP>10.0.0.5</reportedIP><serialNumber>C02TEST0001</serialNumber><servicePack></servicePack>"
                + "<smcVersion>2.43f6</smcVersion><totalRamMB>8192</totalRamMB><cachedPackages/><usageReports/><mobileDevices/>"
                + "<softwareUpdates/><userAccounts/><services/><printers/><receipts/><plugins/><fonts/><applications><application>"
                + "<bundleID>com.apple.Safari</bundleID><macAppStore>false</macAppStore><name>Safari.app</name>"
                + "<path>/Applications/Safari.app</path><version>10.1.2</version></application></applications><building></building>"
                + "<department></department><email></email><phone></phone><position></position><realname></realname><room></room>"
                + "<endUsername></endUsername><softwareIdentificationTags/></computerInventory>");
        assertEquals(StatusCode.StatusOK, status(inventory));
        assertEquals("mac1-office 10.12.6 10.0.0.5", server.query("SELECT CONCAT(computer_name, ' ', operating_system_version, ' ', last_reported_ip)"
                + " FROM computers_denormalized WHERE computer_id=" + computerId));

        String checkIn = "<checkForPolicies><trigger>CLIENT_CHECKIN</trigger><username>jdoe</username><hour>10</hour><minute>5</minute>"
                + "<version>9.101.0</version><reportedIP>10.0.0.5</reportedIP></checkForPolicies>";
        String policies = agent(MAC_DEVICE, "checkforpolicies", checkIn);
        assertEquals(StatusCode.StatusOK, status(policies));
        assertEquals(policies, 1, policies.split("<policy>").length - 1);
        assertTrue(policies, policies.contains("<runCommand>echo hello</runCommand>") && policies.contains("<name>Say hello</name>"));
        policies = agent(MAC_DEVICE.replace(MAC_UDID, otherUdid).replace(":55<", ":66<"), "checkforpolicies", checkIn);
        assertEquals(StatusCode.StatusOK, status(policies));
        assertEquals(policies, 0, policies.split("<policy>").length - 1);

        String unknown = MAC_DEVICE.replace(MAC_UDID, "6F1B0A2C-0000-4000-8000-0000000000FF").replace(":55<", ":56<");
        assertEquals(StatusCode.InvalidDeviceSignature, status(agent(unknown, "checkforpolicies", checkIn)));

        // with no push certificate the MDM profile can't be made: the agent is told so
        String profile = agent(MAC_DEVICE, "mdmprofile", "");
        assertEquals(StatusCode.UnknownJSSException, status(profile));
        assertTrue(profile, profile.contains("<extendedMessage>Could not create MDM Profile</extendedMessage>"));

        // the agent binary (written at the start) once Tomcat's resource cache has seen it
        reply = server.send(new HttpGet("/bin/jamf"), null, null);
        for (int i = 0; i < 50 && reply.status == 404; i++)
        {
            Thread.sleep(200);
            reply = server.send(new HttpGet("/bin/jamf"), null, null);
        }
        assertEquals(200, reply.status);
        assertEquals("agent", reply.body);
    }

    /**
     * The Mac escrows its FileVault 2 personal recovery key, which the server keeps for
     * the computer.
     */
    @Test
    public void fileVaultKeyEscrow() throws Exception
    {
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/diskencryptionconfigurations/id/0"),
                "<disk_encryption_configuration><name>Personal key</name><key_type>Individual</key_type>"
                + "<file_vault_enabled_users>Management Account</file_vault_enabled_users></disk_encryption_configuration>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        String configuration = reply.body.replaceAll(".*<id>(\\d+)</id>.*", "$1");

        String escrow = agent(MAC_DEVICE, "submitfilevault2key", "<submitFileVault2Key><diskEncryptionID>" + configuration
                + "</diskEncryptionID><fv2Key>ABCD-EFGH-IJKL-MNOP-QRST-UVWX</fv2Key><disk>disk1</disk></submitFileVault2Key>");
        assertEquals(StatusCode.StatusOK, status(escrow));
        List<FileVault2ComputerKey> keys = FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(computerId, null);
        assertEquals(1, keys.size());
        assertEquals("ABCD-EFGH-IJKL-MNOP-QRST-UVWX", keys.get(0).getIndividualKey());
        assertEquals(Integer.parseInt(configuration), keys.get(0).getFileVault2Id());

        // a key sent in a form the server cannot read keeps the escrowed one, and the Mac is told
        reply = server.send(TestServer.xml(new HttpPost("/submitFileVault2Key"), "<FDECaptureRequest><VersionNumber>1</VersionNumber>"
                + "<SerialNumber>C02TEST0001</SerialNumber><RecoveryKeyCMS64>AAAA</RecoveryKeyCMS64></FDECaptureRequest>"), null, null);
        assertEquals("ABCD-EFGH-IJKL-MNOP-QRST-UVWX", FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(computerId, null).get(0).getIndividualKey());
        assertEquals(500, reply.status);
    }

    /**
     * A distribution server checks in and gets its security settings; it downloads a file
     * only with a token signed by its own key.
     */
    @Test
    public void distributionServerCheckIn() throws Exception
    {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        DistributionServer jds = new DistributionServer();
        jds.setName("jds1");
        jds.setUdid("JDS-UDID-0001");
        jds.setBaseURL("https://jds1.example.test");
        assertTrue(jds.create(null));

        String device = "<application>com.pelreren.jamfdistributionserver</application><device><uuid>JDS-UDID-0001</uuid><macAddresses/></device>";
        String checkIn = agent(device, "distributionservercheckin", "<distributionServerCheckin/>");
        assertEquals(StatusCode.StatusOK, status(checkIn));
        assertTrue(checkIn, checkIn.contains("<commands><securitySettings><uuid>"));

        // its certificate, as its enrollment stores it, checks the download token
        jds.setDeviceCertificate(certificate("CN=JDS-UDID-0001", keys));
        assertTrue(jds.update(null));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update("0123abcd".getBytes(StandardCharsets.UTF_8));
        HttpGet download = new HttpGet("/distributionserverfiledownload?fileId=99");
        download.setHeader("Server-UUID", "JDS-UDID-0001");
        download.setHeader("Auth-Token", "0123abcd:" + Base64.getEncoder().encodeToString(signature.sign()));
        assertEquals(404, server.send(download, null, null).status);
        download.setHeader("Auth-Token", "0123abce:" + Base64.getEncoder().encodeToString(signature.sign()));
        assertEquals(403, server.send(download, null, null).status);
    }

    /**
     * An infrastructure manager checks in; its reported system is recorded and it is told
     * when to check in next.
     */
    @Test
    public void infrastructureManagerCheckIn() throws Exception
    {
        Jsam manager = new Jsam();
        manager.setName("im1");
        manager.setHostname("im1.example.test");
        manager.setUdid("JSAM-UDID-0001");
        assertTrue(manager.create(null));

        String checkIn = agent("<application>com.pelreren.jsam</application><device><uuid>JSAM-UDID-0001</uuid><macAddresses/></device>",
                "jsamcheckin", "<jsamCheckin><operatingSystem>Linux</operatingSystem><osVersion>4.9</osVersion>"
                + "<lastReportedIp>10.0.0.9</lastReportedIp></jsamCheckin>");
        assertEquals(StatusCode.StatusOK, status(checkIn));
        assertTrue(checkIn, checkIn.contains("<checkinIntervalSeconds>" + Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS + "</checkinIntervalSeconds>"));
        Jsam stored = SpringBridge.beans().getJsamHelper().getJsamByUUID("JSAM-UDID-0001");
        assertEquals("Linux 4.9 10.0.0.9", stored.getOperatingSystem() + " " + stored.getOsVersion() + " " + stored.getLastReportedIp());
        assertTrue(stored.getLastCheckinEpoch() > 0);
    }

    /** An infrastructure manager that sends no MAC address list is still found by its UUID. */
    @Test
    public void infrastructureManagerCheckInWithoutMacAddresses() throws Exception
    {
        Jsam manager = new Jsam();
        manager.setName("im2");
        manager.setHostname("im2.example.test");
        manager.setUdid("JSAM-UDID-0002");
        assertTrue(manager.create(null));

        String checkIn = agent("<application>com.pelreren.jsam</application><device><uuid>JSAM-UDID-0002</uuid></device>",
                "jsamcheckin", "<jsamCheckin><operatingSystem>Linux</operatingSystem><osVersion>4.9</osVersion></jsamCheckin>");
        assertEquals(StatusCode.StatusOK, status(checkIn));
        assertTrue(SpringBridge.beans().getJsamHelper().getJsamByUUID("JSAM-UDID-0002").getLastCheckinEpoch() > 0);
    }

    /**
     * The admin application logs in through casperXML.jxml and gets the server's data (the
     * Mac's management password only for an account that may manage it), a wrong password gets
     * the login error; Recon gets its inventory preferences from reconInit.cxml inside the servlet
     * envelope; the imaging application stores autorun data and saves its logs.
     */
    @Test
    public void legacyApplications() throws Exception
    {
        HttpPost login = new HttpPost("/casperXML.jxml");
        login.setEntity(new StringEntity("username=admin&password=" + PASSWORD + "&skipComputers=true", "UTF-8"));
        login.setHeader("Content-Type", "application/x-www-form-urlencoded");
        TestServer.Reply reply = server.send(login, null, null);
        assertTrue(reply.body, reply.body.contains("<jamfServlet server=\"" + Versions.getJssVersion() + "\"")
                && reply.body.contains("<privilege>Save With Casper Admin</privilege>"));
        login.setEntity(new StringEntity("username=admin&password=wrong", "UTF-8"));
        reply = server.send(login, null, null);
        assertTrue(reply.body, reply.body.contains("<response>Bad username or password</response>"));

        // the Mac's management password goes to an account that may manage it, not to one that may only image
        TestServer.createAccount("imager", "Imager-123", "Use Casper Imaging");
        login.setEntity(new StringEntity("username=admin&password=" + PASSWORD + "&skipComputers=true&udid=" + MAC_UDID, "UTF-8"));
        reply = server.send(login, null, null);
        assertTrue(reply.body, reply.body.contains("<ssh_password>Secret-456</ssh_password>"));
        login.setEntity(new StringEntity("username=imager&password=Imager-123&skipComputers=true&udid=" + MAC_UDID, "UTF-8"));
        reply = server.send(login, null, null);
        assertTrue(reply.body, reply.body.contains("<thisComputer>") && !reply.body.contains("Secret-456"));

        reply = server.send(new HttpGet("/reconInit.cxml?platform=osx"), null, null);
        assertTrue(reply.body, reply.body.startsWith("<jamfServlet version=" + Versions.getJssVersion() + "><epoch>")
                && reply.body.contains("<reconPrefs><includeFonts>No</includeFonts>"));
        // the preferences come once, inside reconPrefs
        assertEquals(reply.body, reply.body.indexOf("<includeFonts>"), reply.body.lastIndexOf("<includeFonts>"));

        // the imaging application stores a computer's autorun data and gets the whole global preferences back
        HttpPost store = new HttpPost("/casperStoreAutorun.cxml");
        store.setEntity(new StringEntity("username=admin&password=" + PASSWORD + "&udid=6F1B0A2C-0000-4000-8000-0000000000BB&computerName=imaged", "UTF-8"));
        store.setHeader("Content-Type", "application/x-www-form-urlencoded");
        reply = server.send(store, null, null);
        assertTrue(reply.body, reply.body.contains("<globalPrefs>") && reply.body.contains("</globalPrefs>"));
        // a log saved again keeps one row per action
        Log log = new Log();
        log.setDateEntered(new Date());
        LogAction action = new LogAction();
        action.setAction("Imaged");
        log.addLogAction(action);
        assertTrue(LogHelper.save(log) && LogHelper.save(LogHelper.read(log.getID())));
        assertEquals("1", server.query("SELECT COUNT(*) FROM log_actions WHERE log_id=" + log.getID()));
    }

    /**
     * The admin applications' requests on the agent protocol: a script's contents go to an account
     * only, not to a caller that neither signs nor logs in; a site choice without an account is
     * refused as unauthenticated.
     */
    @Test
    public void clientApplications() throws Exception
    {
        TestServer.Reply reply = server.send(TestServer.xml(new HttpPost("/JSSResource/scripts/id/0"),
                "<script><name>hello.sh</name><script_contents>echo token-42</script_contents></script>"), ADMIN, PASSWORD);
        assertEquals(reply.body, 201, reply.status);
        String request = "<retrieveScriptData><scriptID>" + reply.body.replaceAll(".*<id>(\\d+)</id>.*", "$1") + "</scriptID></retrieveScriptData>";
        String admin = MAC_DEVICE.replace(MAC_UDID, "6F1B0A2C-0000-4000-8000-0000000000AA").replace(":55<", ":57<");
        assertTrue(agent(admin, "retrievescriptdata", request, ADMIN, PASSWORD).contains("<scriptData>echo token-42</scriptData>"));
        assertFalse(agent(admin, "retrievescriptdata", request, null, null).contains("token-42"));

        assertEquals(StatusCode.GenericAuthenticationError, status(agent(admin, "clientsiteselection", "<clientSiteSelection><siteID>-1</siteID></clientSiteSelection>")));
    }

    /**
     * Sends one request of the agent protocol (the command's short name, its data) from the given
     * device, written through the message factory; the answer, which the factory must read back.
     */
    private static String agent(String device, String command, String commandData) throws Exception
    {
        return agent(device, command, commandData, null, null);
    }

    /** As above, with an account's credentials where user is not null. */
    private static String agent(String device, String command, String commandData, String user, String password) throws Exception
    {
        String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jamfMessage>" + device + "<messageTimestamp>"
                + System.currentTimeMillis() + "</messageTimestamp><request><uuid>request-1</uuid><commandType>com.pelreren.jamf."
                + command + "request</commandType><commandData>" + commandData + "</commandData></request></jamfMessage>";
        JAMFMessage request = JAMFMessageFactory.createJAMFMessage(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)), "text/xml");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JAMFMessageFactory.writeMessage(request, body, "text/xml");
        HttpPost post = new HttpPost("/client");
        post.setEntity(new ByteArrayEntity(body.toByteArray()));
        post.setHeader("Content-Type", "text/xml");
        post.setHeader("User-Agent", "CasperVersion/9.101.0 CFNetwork/811.5.4 Darwin/16.7.0 (x86_64)");
        TestServer.Reply reply = server.send(post, user, password);
        assertEquals(reply.body, 200, reply.status);
        return reply.body;
    }

    /** The status of the one reply in an answer of the agent protocol. */
    private static StatusCode status(String answer) throws Exception
    {
        JAMFMessage message = JAMFMessageFactory.createJAMFMessage(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)), "text/xml");
        assertEquals(answer, 1, message.getContent().size());
        return ((ResponseContent) message.getContent().get(0)).getStatus().getCode();
    }

    static X509Certificate certificate(String subject, KeyPair keys) throws Exception
    {
        X500Name name = new X500Name(subject);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)), new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
