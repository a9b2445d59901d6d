/*
 * Fetches a fresh SCEP enrollment challenge from an admin web page whenever a matching event
 * arrives. eventOccurred runs a fixed chain. decryptPassword recovers the account password with a
 * key derived from the event timestamp. readAdminPage fetches the page as that account with a new
 * HTTP client. decode turns the bytes into text, and parseChallenge pulls the password out with a
 * regular expression. An exception anywhere in the chain ends it, and the single catch turns it
 * into a response with return code 1. No mutable state is shared between calls.
 */
package com.pelreren.scep.ms;

import com.pelreren.eventnotifications.JAMFEventNotificationMonitor;
import com.pelreren.eventnotifications.JAMFEventNotificationMonitorResponse;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.events.EventType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Answers SCEP challenge requests that name a Microsoft NDES server: it reads a fresh enrollment
 * challenge password from the server's mscep_admin page, logging in with NTLM (or Basic) as the
 * configured account.
 * <p>
 * The request carries the admin page URL, the user name and the password in its information map
 * under the keys below. The password is AES-encrypted with a key made from the event's
 * timestamp (the first 128 bits of the SHA-1 of the timestamp's milliseconds as 8 big-endian
 * bytes) and Base64-encoded. Requests without the URL key are not for this monitor and get no
 * answer.
 */
public class MSSCEPChallenge implements JAMFEventNotificationMonitor
{
    /**
     * Failures in eventOccurred are logged here together with the admin page URL.
     */
    private static final Logger jamfLog = Logger.getLogger(MSSCEPChallenge.class);

    /**
     * Keys into the event info map. Only the URL key decides whether eventOccurred answers at all.
     * A missing user name is treated as empty, and a missing password fails later, inside
     * decryptPassword.
     */
    public static final String CA_URL_KEY = "com.pelreren.scep.ms.mscaurl";
    public static final String USERNAME_KEY = "com.pelreren.scep.ms.msusername";
    public static final String PASSWORD_KEY = "com.pelreren.scep.ms.mspassword";

    /**
     * Allows any whitespace between the words, an optional colon, and any number of HTML tags
     * before the value, then captures the first run of characters that are neither '<' nor
     * whitespace. For example, "Challenge Password is: <B> abc123 </B>" yields abc123.
     */
    private static final Pattern CHALLENGE_PATTERN = Pattern.compile("challenge\\s+password\\s+is:?\\s*(?:<[^>]*>\\s*)*([^<\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Used as both the connect timeout and the socket timeout, so a silent server fails the call
     * after 30 seconds instead of holding the event.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * The 8 bytes of a long in the given byte order.
     */
    public static byte[] toByteArray(long value, ByteOrder order)
    {
        // The most significant byte comes first in big-endian order, so 1 becomes 00 00 00 00 00
        // 00 00 01. The key derivation depends on this exact byte order.
        return ByteBuffer.allocate(Long.BYTES).order(order).putLong(value).array();
    }

    @Override
    public boolean isRegisteredForEvent(EventType.EventTypeIdentifier e)
    {
        return e == EventType.EventTypeIdentifier.SCEPChallenge;
    }

    @Override
    public JAMFEventNotificationMonitorResponse eventOccurred(JAMFEventNotificationParameter param)
    {
        Object url = param.getInfoMap().get(CA_URL_KEY);
        if (url == null)
        {
            return null;
        }

        JAMFEventNotificationMonitorResponse response = new JAMFEventNotificationMonitorResponse(this);
        try
        {
            // A missing timestamp or password makes decryptPassword throw, and a value of the
            // wrong type fails its cast. The catch below reports both like any other failure.
            Date timestamp = (Date) param.getInfoMap().get(JAMFEventNotificationParameter.InfoMapKeys.EventTimestamp);
            String password = decryptPassword((String) param.getInfoMap().get(PASSWORD_KEY), timestamp);
            String page = readAdminPage(url.toString(), (String) param.getInfoMap().get(USERNAME_KEY), password);
            // Reached only when the page held a challenge; the return code is left as the
            // constructor set it.
            response.setObject(new MSSCEPChallengeResponseShell(parseChallenge(page)));
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to get a SCEP challenge from " + url, e);
            // Return code 1 marks the failure. The exception is attached so the caller can see
            // which step of the chain failed.
            response.setReturnCode(1);
            response.setException(e);
        }
        return response;
    }

    /**
     * Reverses the encryption that the notification centre applies to the password.
     */
    static String decryptPassword(String encrypted, Date timestamp) throws Exception
    {
        // SHA-1 yields 20 bytes, and copyOf keeps the first 16 as an AES-128 key. A timestamp that
        // differs by even one millisecond gives an unrelated key, so the result is an exception or
        // text that is not the password.
        byte[] key = MessageDigest.getInstance("SHA-1").digest(toByteArray(timestamp.getTime(), ByteOrder.BIG_ENDIAN));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        // The input is Base64 text, and the decrypted bytes are read as UTF-8.
        byte[] plain = cipher.doFinal(Base64.decodeBase64(encrypted.getBytes(StandardCharsets.UTF_8)));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static String readAdminPage(String url, String username, String password) throws IOException
    {
        // A null user name becomes empty. A backslash splits domain from user, so "CORP\\scep"
        // gives domain CORP and user scep. Without a backslash the domain stays null.
        String user = username == null ? "" : username;
        String domain = null;
        int slash = user.indexOf('\\');
        if (slash >= 0)
        {
            domain = user.substring(0, slash);
            user = user.substring(slash + 1);
        }

        CredentialsProvider credentials = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials for whatever host, realm and scheme the server
        // challenges with. The workstation is passed as null.
        credentials.setCredentials(AuthScope.ANY, new NTCredentials(user, password, null, domain));

        // A new client per call, closed in the outer finally, so no connection outlives the
        // request.
        CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build())
                .build();
        try
        {
            CloseableHttpResponse response = client.execute(new HttpGet(url));
            try
            {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The body is read in full before the status is checked, and a missing entity
                // counts as an empty body.
                byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
                if (status != HttpStatus.SC_OK)
                {
                    // Any status but 200 fails here, including a 401 when the account is refused,
                    // and eventOccurred turns it into return code 1.
                    throw new IOException("NDES admin page returned HTTP " + status);
                }
                return decode(body, entity == null ? null : ContentType.get(entity));
            }
            finally
            {
                // The inner finally closes the response before the outer one closes the client.
                response.close();
            }
        }
        finally
        {
            client.close();
        }
    }

    /**
     * The admin page is usually UTF-16LE without a charset in its content type.
     */
    static String decode(byte[] body, ContentType contentType)
    {
        // A charset declared in the Content-Type header wins. Only when none is declared do the
        // byte checks below choose one.
        Charset charset = contentType == null ? null : contentType.getCharset();
        if (charset == null)
        {
            // FF FE and FE FF are the UTF-16 byte order marks. The UTF_16LE and UTF_16BE charsets
            // keep a leading mark as the character U+FEFF, which does not affect the pattern
            // search.
            if (body.length >= 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xfe)
            {
                charset = StandardCharsets.UTF_16LE;
            }
            else if (body.length >= 2 && (body[0] & 0xff) == 0xfe && (body[1] & 0xff) == 0xff)
            {
                charset = StandardCharsets.UTF_16BE;
            }
            else if (body.length >= 2 && body[1] == 0)
            {
                charset = StandardCharsets.UTF_16LE;
            }
            else
            {
                // A body shorter than two bytes also lands here. An empty body decodes to an empty
                // string, which parseChallenge then rejects.
                charset = StandardCharsets.UTF_8;
            }
        }
        return new String(body, charset);
    }

    static String parseChallenge(String page) throws IOException
    {
        // find scans the whole page, and the first match wins.
        Matcher matcher = CHALLENGE_PATTERN.matcher(page);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        // Checked only after the pattern fails, so a page showing both a password and this text
        // still yields the password. toLowerCase makes the phrase match case-insensitive, like the
        // pattern.
        if (page.toLowerCase().contains("password cache is full"))
        {
            throw new IOException("The NDES password cache is full");
        }
        throw new IOException("No challenge password in the NDES admin page");
    }
}
