package com.pelreren.eventnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.pelreren.eventnotifications.eventobjects.SCEPChallengeResponse;
import com.pelreren.eventnotifications.events.ComputerCheckIn;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.SCEPChallengeRequested;
import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;
import com.pelreren.eventnotifications.shellobjects.SCEPChallengeRequestShell;
import com.pelreren.jss.eventnotification.eventobjects.JAMFEventNotificationDTO;
import com.pelreren.jss.eventnotification.eventobjects.JAMFEventNotificationDTOSerializer;
import com.pelreren.scep.ms.MSSCEPChallenge;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class EventNotificationTest
{
    /**
     * A SCEP challenge request naming an NDES server reaches the Microsoft SCEP monitor, which
     * logs in to the admin page and answers with the challenge password on it.
     */
    @Test
    public void msScepMonitorAnswersChallengeRequestFromNdes() throws Exception
    {
        HttpServer ndes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ndes.createContext("/certsrv/mscep_admin/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String expected = "Basic " + Base64.encodeBase64String("CORP\\ndes:s3cret".getBytes("UTF-8"));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ndes\"");
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                byte[] page = "<HTML><P> The enrollment challenge password is: <B> 5A9D0D7E5CB6C9C1 </B><P></HTML>".getBytes("UTF-16LE");
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        ndes.start();
        try
        {
            JAMFEventNotificationParameter param = new JAMFEventNotificationParameter(new SCEPChallengeRequested(new SCEPChallengeRequestShell()));
            param.getInfoMap().put("com.pelreren.scep.ms.mscaurl", "http://127.0.0.1:" + ndes.getAddress().getPort() + "/certsrv/mscep_admin/");
            param.getInfoMap().put("com.pelreren.scep.ms.msusername", "CORP\\ndes");
            param.getInfoMap().put("com.pelreren.scep.ms.mspassword", encryptAsTheCentreDoes("s3cret", param));

            MSSCEPChallenge monitor = new MSSCEPChallenge();
            assertTrue(param.getEventType().isResponseRespected());
            assertTrue(monitor.isRegisteredForEvent(param.getEventType().getIdentifier()));
            JAMFEventNotificationMonitorResponse response = monitor.eventOccurred(param);

            assertEquals(0, response.getReturnCode());
            assertNull(response.getException());
            assertEquals("5A9D0D7E5CB6C9C1", ((SCEPChallengeResponse) response.getObject()).getChallengePassword());
        }
        finally
        {
            ndes.stop(0);
        }
    }

    /**
     * What a webhook receives for an event that carries more than its subject: the event's own
     * data and the computer, without the event's bookkeeping.
     */
    @Test
    public void webhookPayloadCarriesTheEventData() throws Exception
    {
        ComputerEventShell computer = new ComputerEventShell();
        computer.setUdid("564D-1234");
        computer.setJssID(7);
        EventType checkIn = new ComputerCheckIn(computer, "CLIENT_CHECKIN", "jdoe");
        assertFalse(checkIn.isResponseRespected());

        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("Module");
        module.addSerializer(JAMFEventNotificationDTO.class, new JAMFEventNotificationDTOSerializer());
        mapper.registerModule(module);
        JsonNode json = mapper.readTree(mapper.writeValueAsString(
                new JAMFEventNotificationDTO(new JAMFEventNotificationParameter(checkIn), 3, "Check-ins")));

        assertEquals("ComputerCheckIn", json.get("webhook").get("webhookEvent").asText());
        JsonNode event = json.get("event");
        assertEquals("CLIENT_CHECKIN", event.get("trigger").asText());
        assertEquals("jdoe", event.get("username").asText());
        assertEquals("564D-1234", event.get("computer").get("udid").asText());
        assertEquals(3, event.size());
    }

    private static String encryptAsTheCentreDoes(String password, JAMFEventNotificationParameter param) throws Exception
    {
        Date timestamp = (Date) param.getInfoMap().get(JAMFEventNotificationParameter.InfoMapKeys.EventTimestamp);
        byte[] key = MessageDigest.getInstance("SHA-1").digest(MSSCEPChallenge.toByteArray(timestamp.getTime(), ByteOrder.BIG_ENDIAN));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return new String(Base64.encodeBase64(cipher.doFinal(password.getBytes("UTF8"))), Charset.forName("UTF8"));
    }
}
