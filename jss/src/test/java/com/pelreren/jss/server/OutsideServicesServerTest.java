package com.pelreren.jss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.metrics.JSSMetricsRunnable;
import com.pelreren.jss.server.initialization.InitializationFunctions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that need the running server's beans to reach an outside service: the warranty lookup
 * of the legacy applications (GSX, at the address of the GSX connection settings) and the usage
 * metrics submission (to the community site that WEB-INF/xml/JAMFNation.xml names). Both services
 * are stand-ins on localhost.
 */
public class OutsideServicesServerTest
{
    private static TestServer server;
    private static TestDatabase.FakeService outside;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.start();
        TestServer.createAdmin();
        // One local service answers both jobs. /jnclientcomm/ takes the metrics, and every other
        // path is treated as a GSX SOAP call.
        outside = new TestDatabase.FakeService((method, path, body, headers) -> {
            if (path.equals("/jnclientcomm/"))
            {
                JAMFMessage reply = new JAMFMessage();
                ResponseContent content = new ResponseContent();
                content.setStatus(new Status());
                content.getStatus().setCode(StatusCode.StatusOK);
                reply.getContent().add(content);
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                JAMFMessageFactory.writeMessage(reply, xml, "application/xml", StandardCharsets.UTF_8);
                // Answers 200 only when the request sends AnonymousMetrics: true, so a
                // non-anonymous submission is refused with 401.
                return new Object[] {"true".equals(headers.getFirst("AnonymousMetrics")) ? 200 : 401, xml.toByteArray(), "application/xml"};
            }
            // Replies by step. Authenticate with the right password opens session S-1. The unit
            // detail for C02TEST in that session, with ship-to 0001234, gets the warranty, and
            // Logout ends the session. Anything else gets null.
            String reply = body.contains("<glob:Authenticate>") && body.contains("<password>gsx-secret</password>")
                    ? "<operationId>1</operationId><userSessionId>S-1</userSessionId>"
                    : body.contains("<userSessionId>S-1</userSessionId></userSession><unitDetail><serialNumber>C02TEST</serialNumber><shipTo>0001234</shipTo>")
                    ? "<operationId>2</operationId><serialNumber>C02TEST</serialNumber><coverageEndDate>03/01/19</coverageEndDate>"
                            + "<contractCoverageEndDate>06/30/20</contractCoverageEndDate><estimatedPurchaseDate>03/02/16</estimatedPurchaseDate>"
                            + "<warrantyReferenceNo>AC12345</warrantyReferenceNo>"
                    : body.contains("<glob:Logout>") ? "<operationId>3</operationId>" : null;
            // A wrong path or an unmatched body answers 500, so any request outside the expected
            // sequence fails the lookup.
            return new Object[] {path.equals("/gsx-ws/services/am/asp") && reply != null ? 200 : 500,
                    "<soapenv:Envelope><soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>", "text/xml"};
        });
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        outside.stop();
        if (server != null)
        {
            server.stop();
        }
    }

    /**
     * The legacy applications' warranty lookup: with the GSX connection saved, a computer's serial
     * number is looked up in a session opened with the account's credentials, and the purchase
     * date, the later of the two coverage ends and the AppleCare number come back.
     */
    @Test
    public void warrantyLookupGoesThroughGsx() throws Exception
    {
        GSXConnection connection = new GSXConnection();
        connection.setEnableGSX(true);
        connection.setUserName("gsx-user");
        connection.setPassword("gsx-secret");
        // Sent as the unit detail's shipTo, which must equal the stub's 0001234.
        connection.setServiceAccountNo("0001234");
        connection.setUri(outside.url + "/gsx-ws/services/am/asp");
        assertTrue(SpringBridge.beans().getGSXConnectionHelper().save(connection, null));

        HttpPost lookup = new HttpPost("/lookupWarrantyXML.jxml");
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("username", TestServer.ADMIN));
        form.add(new BasicNameValuePair("password", TestServer.ADMIN_PASSWORD));
        form.add(new BasicNameValuePair("serial_number", "C02TEST"));
        lookup.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        TestServer.Reply reply = server.send(lookup, null, null);

        assertEquals(200, reply.status);
        // Dates come back as yyyy-MM-dd: 03/02/16 becomes 2016-03-02. warranty_expires is the
        // later of 03/01/19 and 06/30/20, so 2020-06-30.
        assertTrue(reply.body, reply.body.contains("<po_date>2016-03-02</po_date><warranty_expires>2020-06-30</warranty_expires>"
                + "<applecare_id>AC12345</applecare_id>"));
        // The last request must be the Logout, so the session is closed after the lookup.
        assertTrue(outside.requests.toString(), outside.requests.get(outside.requests.size() - 1).contains("<glob:Logout>"));
    }

    /**
     * A fresh install collects minimal usage metrics; the submission goes anonymously to the
     * community site that JAMFNation.xml names and is recorded as the last one made.
     */
    @Test
    public void metricsAreSubmittedToTheCommunitySite() throws Exception
    {
        // A fresh install has exactly one metrics row, at collection level 1.
        assertEquals(1, server.count("jss_metrics WHERE collection_level=1"));
        String settings = ServerUtils.getPathOfFile("WEB-INF/xml/JAMFNation.xml");
        // Rewrites the webapp copy's JAMFNation.xml and reads it again, so the submission goes to
        // the local service.
        FileUtils.writeStringToFile(new File(settings), "<community><url>" + outside.url + "/</url></community>", StandardCharsets.UTF_8);
        InitializationFunctions.setJAMFNationProperties(settings);

        // Runs on the test thread, so the submission has ended before the checks below.
        new JSSMetricsRunnable().run();

        String sent = outside.requests.get(outside.requests.size() - 1);
        assertTrue(sent, sent.startsWith("POST /jnclientcomm/ ") && sent.contains("<jssMetrics>"));
        // The submission is recorded as the last successful one.
        assertEquals(1, server.count("jss_metrics WHERE last_successful_submission_data LIKE '%<metrics%'"));
    }
}
