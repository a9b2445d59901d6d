/*
 * Answers a keep-alive request about the caller's HTTP session. It can invalidate the session when
 * asked, and it reports the session lifetime in milliseconds, the resulting expiry time, and
 * whether the session is new. Any exception is logged and swallowed, so the response content is
 * returned either way, without command data if building it failed. No signature is needed and
 * verifyContent checks nothing.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.KeepAliveRequest;
import com.pelreren.communication.beans.KeepAliveResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.keepaliverequest")
public class KeepAliveAction extends ClientCommunicationAction {
    private static final Logger logger = Logger.getLogger(KeepAliveAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        try {
            HttpSession session = getSession();
            if ((session == null) || (!isCredentialsProvided()) || (getUser() == null)) {
                new ResponseContent();
            }
            KeepAliveRequest request = getRequestContent().getCommandData().getKeepAlive();
            // The session is invalidated only when the request's invalidate flag is set.
            if (request.isInvalidate()) {
                session.invalidate();
            }
            KeepAliveResponse ka = new KeepAliveResponse();
            // getMaxInactiveInterval is in seconds, so 1800 seconds becomes a duration of 1800000
            // ms, and the expiry is the current time plus that.
            ka.setDuration(session.getMaxInactiveInterval() * 1000);
            ka.setExpires(session.getMaxInactiveInterval() * 1000 + new Date().getTime());
            ka.setIsNew(session.isNew());
            ResponseCommandData responseData = new ResponseCommandData();
            responseData.setKeepAlive(ka);
            getResponseContent().setCommandData(responseData);
        } catch (Exception t) {
            // Logging the exception instead of rethrowing it lets the request still get a
            // response.
            logger.error(t, t);
        }
        return Collections.singletonList(getResponseContent());
    }

    public boolean isValidSignatureRequired() {
        return false;
    }

    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
    }
}
