package com.pelreren.jss.client.communication;

import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.Content;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.MacAddresses;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;
import com.pelreren.jss.objects.metrics.JSSMetricsHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a request that looks like a communication message for the JSS.
 * This is used in representing making connections to JSSs from inside a JSS.
 *
 */
public class JSSCommunicationRequest {

    private Content requestContent = null;
    private String username = "";
    private String password = "";
    private HttpURLConnection conn = null;
    private URL url = null;

    /**
     * This constructor is for a request to a remote JSS that requires
     * basic authentication.
     *
     * @param requestContents An abstracted object that represents the contents
     * of this request
     * @param serverURL The remote server that the request will be made to
     * @param username The username to use when making the request
     * @param password The password to use when making the request
     * @throws MalformedURLException
     */
    public JSSCommunicationRequest(Content requestContents, String serverURL,
            String username, String password) throws MalformedURLException {
        this.url = new URL(serverURL);
        this.requestContent = requestContents;
        this.username = username;
        this.password = password;
    }

    /**
     * This constructor is for a request to a remote JSS that is anonymous. The
     * server will anonymously use JAMFMetrics
     *
     * @param requestContents An abstracted object that represents the contents
     * of this request
     * @param serverURL The remote server that the request will be made to
     * @throws MalformedURLException
     */
    public JSSCommunicationRequest(Content requestContents, String serverURL)
            throws MalformedURLException {
        this(requestContents, serverURL, "", "");
    }

    /**
     *
     * This constructor is for a request to a remote JSS that requires
     * basic authentication.
     * @param requestContents An abstracted object that represents the contents
     * of this request
     * @param serverURL The remote server that the request will be made to
     * @param username The username to use when making the request
     * @param password The password to use when making the request
     * @throws MalformedURLException
     */
    public JSSCommunicationRequest(Content requestContents, URL serverURL,
            String username, String password) throws MalformedURLException {
        this.url = serverURL;
        this.requestContent = requestContents;
        this.username = username;
        this.password = password;
    }

    /**
     * Writes the message to the remote server as XML. Uses basic
     * authentication when a username and password were given, otherwise
     * sends an anonymous metrics request.
     *
     * @return responseMessage
     * @throws IOException
     */
    public JAMFMessage writeMessage() throws IOException, JAMFCommunicationInitializationException, JAMFCommunicationException {
        JAMFMessage requestMessage = null;
        boolean anonymous = false;
        // Both a username and a password must be non-blank for an authenticated message; if either
        // is blank the request is sent anonymously.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(
                password)) {
            requestMessage = createMessage();
        } else {
            anonymous = true;
            // The anonymous path alters the shared requestContent, setting its command type and a
            // new random UUID, so calling writeMessage again changes it again.
            requestMessage = createAnonymousMessage();
        }

        conn = (HttpURLConnection) url.openConnection();

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        if (anonymous) {
            // Anonymous requests carry this marker header instead of an Authorization header; the
            // two are never sent together.
            conn.setRequestProperty("AnonymousMetrics", "true");
        } else {
            conn.setRequestProperty("Authorization",
                    EncodingUtils.encodeForBasicAuth(username, password));
        }

        JAMFMessageFactory.writeMessage(requestMessage, conn.getOutputStream(),
                "application/xml", EncodingUtils.DEFAULT_CHARSET);

        //Handle a response message from the remote server
        int responseCode = conn.getResponseCode();

        // Only 200 is parsed as a JAMF message; any other status, including other 2xx codes,
        // becomes the synthetic error reply below.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return JAMFMessageFactory.createJAMFMessage(conn.getInputStream(),
                    "application/xml");
        } else {
            // Non-200 replies are turned into a JAMFMessage with a single status entry, so callers
            // handle HTTP failures the same way as protocol errors.
            JAMFMessage errorResponse = new JAMFMessage();
            ResponseContent errorContent = new ResponseContent();
            Status errorStatus = new Status();

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                errorStatus.setCode(StatusCode.InvalidLoginParameters);
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                errorStatus.setCode(StatusCode.GenericSecurityException);
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                errorStatus.setCode(StatusCode.GenericAuthenticationError);
            } else {
                errorStatus.setCode(StatusCode.UnknownException);
            }
            errorStatus.setMessage("HTTP Error code: " + responseCode);
            errorContent.setStatus(errorStatus);
            errorResponse.getContent().add(errorContent);

            return errorResponse;
        }
    }

    private JAMFMessage createMessage() {
        JAMFMessage requestMessage = new JAMFMessage();
        DeviceInformation device = new DeviceInformation();
        // Authenticated messages identify this server by its activation code, while anonymous ones
        // use the metrics UUID instead.
        device.setUuid(ActivationCodeHelper.getActivationCode().
                getActivationCode());
        device.setMacAddresses(new MacAddresses());

        requestMessage.setApplication(JAMFApp.COM_PELREREN_JSS);
        requestMessage.setDevice(device);
        requestMessage.setMessageTimestamp(System.currentTimeMillis());
        requestMessage.getContent().add(requestContent);
        return requestMessage;
    }

    private JAMFMessage createAnonymousMessage() {
        JAMFMessage requestMessage = new JAMFMessage();
        DeviceInformation device = new DeviceInformation();
        device.setUuid(JSSMetricsHelper.getJSSMetrics().getJssUuid());
        device.setMacAddresses(new MacAddresses());
        requestContent.setCommandType(CommandType.COM_PELREREN_JAMF_JSSMETRICSREQUEST);
        requestContent.setUuid(UUID.randomUUID().toString());
        requestMessage.setApplication(JAMFApp.COM_PELREREN_JSS);
        requestMessage.setDevice(device);
        requestMessage.setMessageTimestamp(System.currentTimeMillis());
        requestMessage.getContent().add(requestContent);
        return requestMessage;
    }
}
