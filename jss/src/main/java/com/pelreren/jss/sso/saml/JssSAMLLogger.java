/*
 * Formats each SAML event as one semicolon-separated line and writes it to a log4j logger. log
 * picks the level: an exception always gives an error entry, and otherwise the line is built only
 * when debug is enabled. createMessage joins operation, result, peer address, peer entity ID,
 * NameID, the marshalled messages and the error text, and the helpers put in empty strings for
 * missing context, so absent parts leave empty fields.
 */
package com.pelreren.jss.sso.saml;

import org.apache.log4j.Logger;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.util.SAMLUtil;

/**
 * Logs SAML events to the JSS log with SSO specific details.
 */
public class JssSAMLLogger extends SAMLDefaultLogger {

    private static final Logger jamfLog = Logger.getLogger(JssSAMLLogger.class);

    /**
     * Splits the fields; getMessage also puts it between the inbound and outbound XML.
     */
    private static final String SEPARATOR = ";";

    /**
     * Logs at error level when there is an exception, otherwise only at debug level.
     */
    @Override
    public void log(String operation, String result, SAMLMessageContext samlMessage, Authentication authentication, Exception e) {

        if (e != null) {
            String message = createMessage(operation, result, samlMessage, authentication, e);
            jamfLog.error(message);
        } else if (jamfLog.isDebugEnabled()) {
            // Building the message marshals SAML XML, so that work is skipped unless debug output
            // is on.
            String message = createMessage(operation, result, samlMessage, authentication, e);
            jamfLog.debug(message);
        }
    }

    private String createMessage(String operation, String result, SAMLMessageContext samlMessage, Authentication authentication, Exception e) {
        // With operation "AuthNResponse", result "SUCCESS" and a null context, authentication and
        // exception, this gives "AuthNResponse;SUCCESS;;;;;", with one empty field each for
        // address, entity ID, NameID, messages and error.
        String message = emptyIfNull(operation) +
                SEPARATOR +
                emptyIfNull(result) +
                SEPARATOR +
                getPeerAddress(samlMessage) +
                SEPARATOR +
                getPeerEntityId(samlMessage) +
                SEPARATOR +
                getNameID(authentication) +
                SEPARATOR +
                getMessage(samlMessage) +
                SEPARATOR +
                getError(e);
        return message;
    }

    private String emptyIfNull(String string) {
        return (string == null) ? "" : string;
    }

    private String getPeerAddress(SAMLMessageContext samlMessage) {
        if (samlMessage != null && samlMessage.getInboundMessageTransport() != null) {
            // The cast requires the inbound transport to be an HTTPInTransport; any other type
            // throws ClassCastException.
            HTTPInTransport transport = (HTTPInTransport) samlMessage.getInboundMessageTransport();
            return transport.getPeerAddress();
        }
        return "";
    }

    private String getPeerEntityId(SAMLMessageContext samlMessage) {
        if (samlMessage != null && samlMessage.getPeerEntityId() != null) {
            return samlMessage.getPeerEntityId();
        }
        return "";
    }

    private String getNameID(Authentication authentication) {
        // Only a SAMLCredential carries a NameID; any other credential type leaves the field
        // empty.
        if (authentication != null && authentication.getCredentials() != null && authentication.getCredentials() instanceof SAMLCredential) {
            SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
            if (credential.getNameID() != null) {
                return credential.getNameID().getValue();
            }
        }
        return "";
    }

    private String getMessage(SAMLMessageContext samlMessage) {
        if (samlMessage != null) {
            try {
                String message = "";
                if (samlMessage.getInboundSAMLMessage() != null) {
                    // The inbound XML is followed by a separator, so with both messages present
                    // this part spans two fields, and with only an inbound one it ends in a
                    // separator.
                    message += XMLHelper.nodeToString(SAMLUtil.marshallMessage(samlMessage.getInboundSAMLMessage())) + SEPARATOR;
                }
                if (samlMessage.getOutboundSAMLMessage() != null) {
                    message += XMLHelper.nodeToString(SAMLUtil.marshallMessage(samlMessage.getOutboundSAMLMessage()));
                }
                return message;
            } catch (MessageEncodingException e) {
                jamfLog.warn("Error marshaling message during logging", e);
            }
        }
        return "";
    }

    private String getError(Exception e) {
        // An exception without a message is concatenated as the text null.
        return (e == null) ? "" : e.getMessage();
    }
}
