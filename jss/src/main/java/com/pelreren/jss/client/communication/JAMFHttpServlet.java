/*
 * Supplies the request handling that client communication servlets share. Each HTTP verb handler
 * first refuses work while the server initialization flag is set, then copies the request content
 * type onto the response and wraps request and response in JAMF types. It then delegates to an
 * overridable doJAMF method, which answers 405 unless a subclass overrides it. Any Throwable from
 * these steps goes to handleException, which writes an error JAMFMessage to the raw response,
 * while initCommMarshaller separately registers the JAXB marshaller for XML content types.
 */
package com.pelreren.jss.client.communication;

import com.pelreren.communication.JAMFCommunicationSettingsFactory;
import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFCommunicationSettings;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.MacAddresses;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;
import com.pelreren.communication.jaxb.JAXBMessageMarshaller;
import com.pelreren.jss.client.communication.actions.ClientCommunicationExceptionContent;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.JSSException;
import com.pelreren.jss.exceptions.operations.JSSInitializationException;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class JAMFHttpServlet extends HttpServlet
{
    private static final Logger jamfLog = Logger.getLogger(JAMFHttpServlet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Resolved to a real path by initCommMarshaller; a missing or unreadable file leads to default
     * settings instead.
     */
    private static final String COMMUNICATION_CONF_FILE = "WEB-INF/xml/CommunicationProperties.json";

    /**
     * The four verb handlers differ only in which doJAMF method they call.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Stays null if the initialization check or the wrapper constructor throws, which makes
        // handleException fall back to the default charset and text/plain.
        JAMFHttpServletRequest jamfHttpServletRequest = null;

        try
        {
            // Throws JSSInitializationException while the initialization flag is set, so no
            // request is parsed until startup has finished; the exception is answered through
            // handleException.
            isServerInitializing();

            response.setContentType(request.getContentType());

            jamfHttpServletRequest = new JAMFHttpServletRequest(request);
            // The response wrapper is built with the encryption algorithm the request says it
            // accepts.
            JAMFHttpServletResponse jamfHttpServletResponse = new JAMFHttpServletResponse(response,
                    jamfHttpServletRequest.getAcceptEncrytpionAlg());
            doJAMFGet(jamfHttpServletRequest, jamfHttpServletResponse);
        }
        catch (Throwable e)
        {
            handleException(e, jamfHttpServletRequest, response);
        }
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        JAMFHttpServletRequest jamfHttpServletRequest = null;

        try
        {
            isServerInitializing();

            response.setContentType(request.getContentType());

            jamfHttpServletRequest = new JAMFHttpServletRequest(request);
            JAMFHttpServletResponse jamfHttpServletResponse = new JAMFHttpServletResponse(response,
                    jamfHttpServletRequest.getAcceptEncrytpionAlg());
            doJAMFPut(jamfHttpServletRequest, jamfHttpServletResponse);
        }
        catch (Throwable e)
        {
            handleException(e, jamfHttpServletRequest, response);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        JAMFHttpServletRequest jamfHttpServletRequest = null;

        try
        {
            isServerInitializing();

            response.setContentType(request.getContentType());

            jamfHttpServletRequest = new JAMFHttpServletRequest(request);
            JAMFHttpServletResponse jamfHttpServletResponse = new JAMFHttpServletResponse(response,
                    jamfHttpServletRequest.getAcceptEncrytpionAlg());
            doJAMFPost(jamfHttpServletRequest, jamfHttpServletResponse);
        }
        catch (Throwable e)
        {
            handleException(e, jamfHttpServletRequest, response);
        }
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        JAMFHttpServletRequest jamfHttpServletRequest = null;

        try
        {
            isServerInitializing();

            response.setContentType(request.getContentType());

            jamfHttpServletRequest = new JAMFHttpServletRequest(request);
            JAMFHttpServletResponse jamfHttpServletResponse = new JAMFHttpServletResponse(response,
                    jamfHttpServletRequest.getAcceptEncrytpionAlg());
            doJAMFDelete(jamfHttpServletRequest, jamfHttpServletResponse);
        }
        catch (Throwable e)
        {
            handleException(e, jamfHttpServletRequest, response);
        }
    }

    /**
     * Each default answers 405 with no body; a subclass overrides only the verbs it serves, as
     * ClientCommunicationServlet does for POST.
     */
    public void doJAMFGet(JAMFHttpServletRequest request, JAMFHttpServletResponse response) throws ServletException, IOException,
            JAMFCommunicationException
    {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doJAMFPut(JAMFHttpServletRequest request, JAMFHttpServletResponse response) throws ServletException, IOException,
            JAMFCommunicationException
    {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doJAMFPost(JAMFHttpServletRequest request, JAMFHttpServletResponse response) throws ServletException, IOException,
            JAMFCommunicationException
    {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doJAMFDelete(JAMFHttpServletRequest request, JAMFHttpServletResponse response) throws ServletException, IOException,
            JAMFCommunicationException
    {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Builds and writes an error reply for any failure in a verb handler. The request wrapper,
     * when it exists, supplies the charset and content type. The log line names the device from
     * the reply message, with NULL for each missing field. Write failures are only logged, so
     * ordinary exceptions stop here, while an Error is rethrown from the finally block even if
     * writing failed.
     */
    private void handleException(Throwable e, JAMFHttpServletRequest jamfHttpServletRequest, HttpServletResponse response)
    {
        Charset charset = EncodingUtils.DEFAULT_CHARSET;
        String contentType = "text/plain";

        if (jamfHttpServletRequest != null)
        {
            charset = EncodingUtils.getFavoredCharset(jamfHttpServletRequest.getAcceptCharset());
            contentType = jamfHttpServletRequest.getContentType();
        }

        // A null localized message appears as the text null in this string.
        String errorMessage = "The JSS received an error (" + e.getLocalizedMessage() + ") for a request made by device.";

        // Building the message also sets the HTTP status for JSS exceptions, which has to happen
        // before anything is written to the output stream.
        JAMFMessage message = getExceptionResponseMessageFromRequest(jamfHttpServletRequest, response, e);
        DeviceInformation device = message.getDevice();

        if (device == null)
        {
            errorMessage += " Device is NULL";
        }
        else
        {
            errorMessage += " Name: " + ((device.getName() == null) ? "NULL" : device.getName());
            errorMessage += " Serial: " + ((device.getSerialNumber() == null) ? "NULL" : device.getSerialNumber());
            errorMessage += " UDID: " + ((device.getUuid() == null) ? "NULL" : device.getUuid());
        }

        jamfLog.error(errorMessage);
        jamfLog.debug("Exception", e);

        try
        {
            // The error reply goes through JAMFMessageFactory straight to the raw output stream,
            // not through the response wrapper, so it is not encrypted.
            JAMFMessageFactory.writeMessage(message, response.getOutputStream(), contentType, charset);
        }
        catch (JAMFCommunicationInitializationException e1)
        {
            jamfLog.error("Unable to write out exception for request.", e1);
        }
        catch (JAMFCommunicationException e1)
        {
            jamfLog.error("Unable to write out exception for request.", e1);
        }
        catch (Exception e1)
        {
            jamfLog.error("Unable to write out exception for request.", e1);
        }
        finally
        {
            // Errors are rethrown after the response has been written.
            if ( e instanceof Error )
            {
                throw (Error)e;
            }
        }
    }

    /**
     * The reply always names the JSS as its application and echoes the request's device when a
     * request message was parsed. Only JSSCommunicationException and JSSException set the status,
     * from getHttpStatus, and JSSCommunicationException is tested first; any other throwable
     * leaves the status as it was. Each branch adds exactly one exception content block.
     */
    private static JAMFMessage getExceptionResponseMessageFromRequest(JAMFHttpServletRequest jRequest,
            HttpServletResponse response, Throwable e)
    {
        JAMFMessage message = new JAMFMessage();

        message.setMessageTimestamp(System.currentTimeMillis());
        message.setApplication(JAMFApp.COM_PELREREN_JSS);

        if ((jRequest != null) && (jRequest.getJamfMessage() != null))
        {
            message.setDevice(jRequest.getJamfMessage().getDevice());
        }
        else
        {
            // With no parsed request message, a device holding one MAC address entry is built so
            // the reply still carries device information.
            final DeviceInformation device = new DeviceInformation();
            final MacAddresses macAddressesContainer = new MacAddresses();
            final MacAddress macAddress = new MacAddress();
            macAddress.setBsdName("");
            macAddress.setValue("00:00:00:00:00:00");
            macAddressesContainer.getMacAddress().add(macAddress);
            device.setMacAddresses(macAddressesContainer);

            message.setDevice(device);
        }

        if (e instanceof JSSCommunicationException)
        {
            JSSCommunicationException ce = (JSSCommunicationException)e;
            response.setStatus(ce.getHttpStatus());

            ClientCommunicationExceptionContent c = new ClientCommunicationExceptionContent(ce);
            message.getContent().add(c.getContent());
        }
        else if (e instanceof JSSException)
        {
            JSSException je = (JSSException)e;
            response.setStatus(je.getHttpStatus());

            ClientCommunicationExceptionContent c = new ClientCommunicationExceptionContent(je);
            message.getContent().add(c.getContent());
        }
        else if (e instanceof JAMFCommunicationException)
        {
            JAMFCommunicationException je = (JAMFCommunicationException)e;

            ClientCommunicationExceptionContent c = new ClientCommunicationExceptionContent(je);
            message.getContent().add(c.getContent());
        }
        else
        {
            ClientCommunicationExceptionContent c = new ClientCommunicationExceptionContent(e);
            message.getContent().add(c.getContent());
        }

        return message;
    }

    /**
     * Loads communication settings from the JSON file, and on any failure uses settings with
     * human-readable output and schema validation turned off. The resulting JAXB marshaller is
     * registered with JAMFMessageFactory for the listed XML content types, with true passed as the
     * second argument.
     */
    public static void initCommMarshaller()
    {
        JAMFCommunicationSettings settings;

        try
        {
            String realPath = ServerUtils.getPathOfFile(COMMUNICATION_CONF_FILE);
            settings = JAMFCommunicationSettingsFactory.createSettingsFile(new FileInputStream(realPath));
        }
        catch (Exception e)
        {
            jamfLog.warn("Unable to read " + COMMUNICATION_CONF_FILE);
            jamfLog.debug("Exception", e);

            settings = new JAMFCommunicationSettings();
            settings.setHumanReadable(false);
            settings.setValidateSchema(false);
        }

        JAXBMessageMarshaller marshaller = new JAXBMessageMarshaller();
        marshaller.setCommunicationSetting(settings);

        JAMFMessageFactory.addMarshaller(marshaller, true, new String[] {"application/xml", "application/xml",
                "text/xml"});
    }

    /**
     * Any non-null value of the initializing attribute in the servlet context counts as still
     * initializing.
     */
    private static void isServerInitializing() throws JSSInitializationException
    {
        ServletContext context = ServerUtils.getContext();

        if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) != null)
        {
            throw new JSSInitializationException();
        }
    }
}
