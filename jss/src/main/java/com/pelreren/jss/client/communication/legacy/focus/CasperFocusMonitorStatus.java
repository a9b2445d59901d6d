/*
 * Answers a Casper Focus status query. It authenticates the caller, parses every numeric commandID
 * parameter, asks CasperFocusCommandStatusHelper for the matching statuses and streams them back
 * as a jamfServlet XML document. process builds the DOM into the xmldoc field, and the getValue
 * helpers create their elements in that same document, so process must create xmldoc before any
 * getValue call. The element fields are overwritten for each status written.
 */
package com.pelreren.jss.client.communication.legacy.focus;

import com.pelreren.jss.client.communication.legacy.remote.Action;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.Versions;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Allows checking the status of Casper Focus commands
 * 
 * <pre>
 * Command options:
 *        username - User running command (required)
 *        password - Password of the user (required)
 *        commandID - Command to check (may be given more than once)
 *        humanReadable - Formats XML with carriage returns and tabs
 *
 * Response:
 *        XML response of the form:
 *        <jamfServlet version="..." server="...">
 *        	<epoch>{seconds}</epoch>
 *        	<command_statuses>
 *        		<command_status>
 *        			<command_id/>, <mobile_device_id/>, <status/>, <error_code/>,
 *        			<error/>, <error_localized/>, <app_status/>
 *        		</command_status>
 *        	</command_statuses>
 *        </jamfServlet>
 * </pre>
 */
public class CasperFocusMonitorStatus extends Action
{
    private static final Logger jamfLog = Logger.getLogger(CasperFocusMonitorStatus.class);

    /**
     * Document for the current request. process sets it and getValue reads it, so getValue cannot
     * run before process has created it.
     */
    private Document xmldoc = null;
    private Node n = null;

    /**
     * section holds the command_statuses element and subsection holds one command_status at a time
     * while the loop runs.
     */
    Element section;
    Element subsection;
    Element subsection2;
    Element subsection3;
    Element value;

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        // Credentials come from the username and password parameters together with the caller's
        // address. A null Account means login failed, which is answered with 401 and no body.
        Account user = AccountHelper.authenticate(request.getParameter("username"), request.getParameter("password"), request.getRemoteAddr(), AccountHelper.UserLoginType.CasperFocus, false);

        if (user == null)
        {
            jamfLog.debug("Could not authenticate user.");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        List<Integer> commandIDs = new ArrayList<Integer>();

        if (request.getParameter("commandID") != null)
        {
            String ids[] = request.getParameterValues("commandID");

            // Each commandID value is parsed on its own and non-numeric values are dropped
            // silently. For example, commandID=12&commandID=abc&commandID=15 yields [12, 15], and
            // a request with no commandID passes an empty list on.
            for (String s : ids)
            {
                try
                {
                    commandIDs.add(Integer.parseInt(s));
                }
                catch (Exception e)
                {
                    // Do nothing.
                }
            }
        }

        // One command_status element is written for each status the helper returns, in the order
        // it returns them.
        Collection<CasperFocusCommandStatus> statuses = CasperFocusCommandStatusHelper.lookupCommandStatuses(commandIDs);

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();

            xmldoc = impl.createDocument(null, "jamfServlet", null);

            Element root = xmldoc.getDocumentElement();

            root.setAttribute("version", Versions.getJAMFBinaryVersion());
            root.setAttribute("server", Versions.getJssVersion());

            // epoch is the current time in whole seconds, with integer division dropping the
            // milliseconds: 3,999 ms becomes 3.
            root.appendChild(getValue("epoch", "" + (System.currentTimeMillis() / 1000)));

            //
            // Create the command_statuses
            //

            section = xmldoc.createElementNS(null, "command_statuses");

            for (CasperFocusCommandStatus status : statuses)
            {
                subsection = xmldoc.createElementNS(null, "command_status");
                // Each getter result goes through the getValue overload that matches its type, so
                // int values are written as decimal text.
                subsection.appendChild(getValue("command_id", status.getID()));
                subsection.appendChild(getValue("mobile_device_id", status.getMobileDeviceId()));
                subsection.appendChild(getValue("status", status.getApnsResultStatus()));
                subsection.appendChild(getValue("error_code", status.getErrorCode()));
                subsection.appendChild(getValue("error", status.getErrorEnglishDescription()));
                subsection.appendChild(getValue("error_localized", status.getErrorLocalizedDescription()));
                subsection.appendChild(getValue("app_status", status.getAppStatus()));
                section.appendChild(subsection);
            }

            root.appendChild(section);

            DOMSource domSource = new DOMSource(xmldoc);
            StreamResult streamResult = new StreamResult(response.getOutputStream());

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // Any value of humanReadable, even an empty one, turns on indentation. Not every
            // TransformerFactory accepts the indent-number attribute, so a failure to set it is
            // ignored.
            if (request.getParameter("humanReadable") != null)
            {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                try
                {
                    tf.setAttribute("indent-number", 4);
                }
                catch (Exception e)
                {
                    // nothing.
                }
            }
            else
            {
                serializer.setOutputProperty(OutputKeys.INDENT, "no");
            }
            // The XML is serialized straight into the response stream, so a failure partway
            // through can leave a partial body.
            serializer.transform(domSource, streamResult);
        }
        catch (Exception e)
        {
            // Any failure while building or writing is only logged. The status code is left
            // unchanged.
            jamfLog.error("Exception: ", e);
        }

        // process returns false on every path, including after a full XML response has been
        // written.
        return false;
    }

    /**
     * Converts the int to its decimal string and delegates to the String overload.
     */
    private Element getValue(String lab, int i)
    {
        return getValue(lab, Integer.toString(i));
    }

    private Element getValue(String lab, String val)
    {
        // Creates an element named lab with a single text child and overwrites the value and n
        // fields on each call. The element stays detached until the caller appends it.
        value = xmldoc.createElementNS(null, lab);
        n = xmldoc.createTextNode(val);
        value.appendChild(n);

        return value;
    }

    /**
     * Returns true without writing anything to out.
     */
    @Override
    public boolean success(HttpServletRequest request, OutputStream out)
    {
        return true;
    }

    /**
     * Returns true without writing anything to out.
     */
    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out)
    {
        return true;
    }

}
