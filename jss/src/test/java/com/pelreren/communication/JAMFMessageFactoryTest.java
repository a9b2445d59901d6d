/*
 * Round-trips JAMFMessage through JAMFMessageFactory with the JAXB marshaller registered in the
 * class setup, and checks that unreadable bodies are refused. The main test builds one message
 * with device details and three content items of different kinds. It writes the message to text
 * and reads that text back under a differently spelled content type. The re-written text must then
 * equal the first exactly, alongside spot checks on fields, enum identity and literal XML
 * fragments. Helpers fix status timestamps and decode written bytes as UTF-8, so writes compare as
 * strings.
 */
package com.pelreren.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.communication.beans.AndroidInventoryRequest;
import com.pelreren.communication.beans.AndroidOSInformation;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.JSAMCheckinResponse;
import com.pelreren.communication.beans.JSAMCommandType;
import com.pelreren.communication.beans.JSAMLpsServerSettings;
import com.pelreren.communication.beans.JSAMLpsSettingsUpdateCommand;
import com.pelreren.communication.beans.KeepAliveResponse;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.MacAddresses;
import com.pelreren.communication.beans.RequestCommandData;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.communication.jaxb.JAXBMessageMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class JAMFMessageFactoryTest
{
    /**
     * Registers the marshaller as the server does at start, with the settings file it ships.
     */
    @BeforeClass
    public static void registerMarshaller() throws Exception
    {
        // The settings file path is relative to the working directory, so these tests must run
        // from the jss module root.
        JAXBMessageMarshaller marshaller = new JAXBMessageMarshaller();
        marshaller.setCommunicationSetting(JAMFCommunicationSettingsFactory.createSettingsFile(
                new FileInputStream("src/main/webapp/WEB-INF/xml/CommunicationProperties.json")));
        // Only the two XML types are registered. The later write with application/json must still
        // produce XML, since the fragment assertions look for XML elements.
        JAMFMessageFactory.addMarshaller(marshaller, true, new String[] {"application/xml", "text/xml"});
    }

    /**
     * A message with a request and two replies of different kinds is written (as the MDM code
     * does, with a content type no marshaller is registered for) and read back (as the servlet
     * does, with parameters in the content type) to the same content.
     */
    @Test
    public void messageWithSeveralKindsOfContentSurvivesTheRoundTrip() throws Exception
    {
        JAMFMessage message = new JAMFMessage();
        message.setApplication(JAMFApp.COM_PELREREN_BYOANDROID);
        // Fixed timestamps here and in status keep every write repeatable, which the exact string
        // comparison needs.
        message.setMessageTimestamp(1500000000000L);
        DeviceInformation device = new DeviceInformation();
        device.setSerialNumber("C02ABCDEF");
        device.setUuid("6F1B0A2C-0000-4000-8000-000000000001");
        MacAddress mac = new MacAddress();
        mac.setBsdName("en0");
        mac.setValue("00:11:22:33:44:55");
        device.setMacAddresses(new MacAddresses());
        // The address goes into the list returned by getMacAddress, and the read-back check looks
        // at index 0.
        device.getMacAddresses().getMacAddress().add(mac);
        message.setDevice(device);

        RequestContent request = new RequestContent();
        request.setUuid("request-1");
        // Each item pairs a command type with matching command data. The three items use three
        // different data kinds: Android inventory, keep-alive and JSAM check-in.
        request.setCommandType(CommandType.COM_PELREREN_JAMF_ANDROIDINVENTORYREQUEST);
        AndroidOSInformation osInfo = new AndroidOSInformation();
        osInfo.setModel("Pixel");
        osInfo.setSdkVersion(25);
        AndroidInventoryRequest inventory = new AndroidInventoryRequest();
        inventory.setOsInfo(osInfo);
        request.setCommandData(new RequestCommandData());
        request.getCommandData().setAndroidInventory(inventory);
        // Requests and responses share one content list, and the later casts and index checks
        // depend on its order being kept.
        message.getContent().add(request);

        ResponseContent keepAlive = new ResponseContent();
        keepAlive.setUuid("response-1");
        keepAlive.setCommandType(CommandType.COM_PELREREN_JAMF_KEEPALIVEREQUEST);
        keepAlive.setStatus(status(StatusCode.StatusOK));
        KeepAliveResponse ka = new KeepAliveResponse();
        ka.setDuration(1800000);
        ka.setIsNew(true);
        keepAlive.setCommandData(new ResponseCommandData());
        keepAlive.getCommandData().setKeepAlive(ka);
        message.getContent().add(keepAlive);

        ResponseContent checkin = new ResponseContent();
        checkin.setUuid("response-2");
        checkin.setCommandType(CommandType.COM_PELREREN_JAMF_JSAMCHECKINREQUEST);
        // A status other than StatusOK shows that non-success codes also survive the round trip.
        checkin.setStatus(status(StatusCode.InvalidPermissions));
        JSAMLpsSettingsUpdateCommand command = new JSAMLpsSettingsUpdateCommand();
        command.setType(JSAMCommandType.LPS_SETTINGS_UPDATE);
        command.setSymbolicName("lps");
        command.setLpsServerSettings(new JSAMLpsServerSettings());
        JSAMCheckinResponse jsamCheckin = new JSAMCheckinResponse();
        jsamCheckin.getCommands().add(command);
        checkin.setCommandData(new ResponseCommandData());
        checkin.getCommandData().setJsamCheckin(jsamCheckin);
        message.getContent().add(checkin);

        // This text is both the reader's input and the expected output of the second write.
        String xml = write(message, "application/json");
        // The read must succeed despite mixed case and a charset parameter in the content type.
        JAMFMessage read = JAMFMessageFactory.createJAMFMessage(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "Text/XML; charset=UTF-8");

        // Exact string equality, so any element lost, reordered or renamed while reading shows up
        // here.
        assertEquals(xml, write(read, "application/xml"));
        // assertSame requires the text to map back to the very enum constant.
        assertSame(JAMFApp.COM_PELREREN_BYOANDROID, read.getApplication());
        assertEquals("00:11:22:33:44:55", read.getDevice().getMacAddresses().getMacAddress().get(0).getValue());
        assertEquals(3, read.getContent().size());
        RequestContent readRequest = (RequestContent) read.getContent().get(0);
        assertSame(CommandType.COM_PELREREN_JAMF_ANDROIDINVENTORYREQUEST, readRequest.getCommandType());
        assertEquals("Pixel", readRequest.getCommandData().getAndroidInventory().getOsInfo().getModel());
        assertSame(StatusCode.StatusOK, read.getContent().get(1).getStatus().getCode());
        assertEquals("response-2", read.getContent().get(2).getUuid());
        // The fragments pin the wire form: lowercase dotted command types, a numeric code element
        // for status, and the LPS command's type and symbolicName elements in that order. Passing
        // xml as the message prints the whole document on failure.
        assertTrue(xml, xml.contains("<commandType>com.pelreren.jamf.androidinventoryrequest</commandType>"));
        assertTrue(xml, xml.contains("<code>3002</code>"));
        assertTrue(xml, xml.contains("<lpsSettingsUpdateCommand><type>LpsSettingsUpdate</type><symbolicName>lps</symbolicName>"));
    }

    /**
     * A body that is not a message (cut off, or another document) is refused with the exception
     * that the servlet answers with an invalid message status.
     */
    @Test
    public void unreadableMessageIsRefused() throws Exception
    {
        String truncated = "<?xml version=\"1.0\"?><jamfMessage><application>com.pelreren.jss</application><request>";
        String otherDocument = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict/></plist>";

        // Covers a cut-off document, a well-formed document with another root, and an empty body.
        // Each must raise JAMFCommunicationException with a message, and any other exception fails
        // the test.
        for (String body : new String[] {truncated, otherDocument, ""})
        {
            try
            {
                JAMFMessageFactory.createJAMFMessage(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "text/xml");
                // fail throws AssertionError, which the catch below does not intercept, so a body
                // that reads successfully fails the test.
                fail("read: " + body);
            }
            catch (JAMFCommunicationException e)
            {
                assertNotNull(e.getMessage());
            }
        }
    }

    /**
     * Every status gets the same timestamp, so repeated writes stay identical.
     */
    private static Status status(StatusCode code)
    {
        Status status = new Status();
        status.setCode(code);
        status.setTimestamp(1500000000001L);
        return status;
    }

    /**
     * Writes through the factory with the given content type and decodes the bytes as UTF-8,
     * matching the charset the read side declares.
     */
    private static String write(JAMFMessage message, String contentType) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        JAMFMessageFactory.writeMessage(message, os, contentType);
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }
}
