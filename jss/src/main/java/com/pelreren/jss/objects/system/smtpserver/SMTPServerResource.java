/*
 * Exposes the single stored SMTP server setting as an API resource. Reads take the object from
 * SMTPServerHelper.getSMTPServer and flatten it into a list of XML name/value pairs. Writes turn
 * the child elements of the posted root into name/value pairs, apply them to a copy of the current
 * object and then check the required fields. The outcome of an update travels in a CRUDStatus,
 * whose success flag and message report the first problem found.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.OneToOneAPIResource;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SMTPServerResource extends OneToOneAPIResource<SMTPServer> {

    public SMTPServerResource() {
        super(new SMTPServer(), new SMTPServerHelper());
    }

    @Override
    protected SMTPServer getObject(Map<String, Object> uriVariables) {
        // The URI variables are ignored, because there is only one SMTP server object; every
        // request resolves to the helper's current server.
        return SMTPServerHelper.getSMTPServer();
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        SMTPServer o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("smtp_server", objectXML));
        objectXML.add(new XMLObjectPair("enabled", o.isEnabled()));
        objectXML.add(new XMLObjectPair("host", o.getHost()));
        objectXML.add(new XMLObjectPair("port", o.getPort()));
        objectXML.add(new XMLObjectPair("timeout", o.getTimeout()));
        objectXML.add(new XMLObjectPair("authorization_required", o.isAuthRequired()));
        objectXML.add(new XMLObjectPair("username", o.getUsername()));
        objectXML.add(new XMLObjectPair("password", o.getPassword(), HashUtils.HashAlgorithm.SHA256,
            new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
        objectXML.add(new XMLObjectPair("ssl", o.isSSL()));
        objectXML.add(new XMLObjectPair("tls", o.isTLS()));
        objectXML.add(new XMLObjectPair("send_from_name", o.getSendFromName()));
        objectXML.add(new XMLObjectPair("send_from_email", o.getSendFromEmail()));
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        return parse_smtp_server(root.getChildNodes());
    }

    /**
     * Reads only one level deep and yields one pair per element child. For example, <host> mail
     * </host> becomes ("host", "mail") and <username/> becomes ("username", ""). Text nodes
     * between elements are skipped by their "#text" name, and an element with more than one child
     * node is dropped.
     */
    protected List<XMLObjectPair> parse_smtp_server(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                // With exactly one child, that child's text is trimmed, so surrounding whitespace
                // from pretty-printed XML never reaches the setters.
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            } else {
                continue;
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<SMTPServer> updateObject(CRUDObject crudObject, List<XMLObjectPair> elements) {
        // Edits are applied to the result of getCopy() rather than to the passed object, and that
        // copy is what the returned status carries.
        SMTPServer smtpServer = ((SMTPServer) crudObject).getCopy();
        CRUDStatus<SMTPServer> status = new CRUDStatus<SMTPServer>(true, smtpServer);

        // A blank return from set_smtp_server means the values were applied. Any other text
        // becomes the failure message, and in that case the required-field checks are skipped.
        String worked = smtpServer.set_smtp_server(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message is reported.
     * The order is host, then send-from email, then username and password, which are checked only
     * when authorization is required. For example, a blank host together with a blank email yields
     * "Host name is required." If no check fails, the status keeps the success flag it came in
     * with.
     */
    private CRUDStatus<SMTPServer> checkRequiredFields(CRUDStatus<SMTPServer> status) {
        SMTPServer smtpServer = status.getCrudObject();
        if (StringUtils.isBlank(smtpServer.getHost())) {
            status.setSuccessful(false);
            status.setMessage("Host name is required.");
        } else if (StringUtils.isBlank(smtpServer.getSendFromEmail())) {
            status.setSuccessful(false);
            status.setMessage("Email address is required.");
        } else if (smtpServer.isAuthRequired()) {
            if (StringUtils.isBlank(smtpServer.getUsername())) {
                status.setSuccessful(false);
                status.setMessage("Username is required for authentication.");
            } else if (StringUtils.isBlank(smtpServer.getPassword())) {
                status.setSuccessful(false);
                status.setMessage("Password is required for authentication.");
            }
        }
        return status;
    }
}
