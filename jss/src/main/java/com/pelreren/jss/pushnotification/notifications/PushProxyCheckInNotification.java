/*
 * Builds check-in pushes for the Android agent that go to GCM through the JAMF push proxy,
 * addressed by each endpoint's JAMF push token. They carry no message, badge or sound, so two
 * check-ins always have equal content, and equality and hashing depend only on the token. Valid
 * notifications need a non-blank token and are accepted only by JAMFPUSHPROXY connections.
 * Individual and batched payloads are the same PushProxyMessage shape serialized to JSON with the
 * shared Gson instance. The only difference is whether the token list holds this endpoint's token
 * or the token of every check-in in the collection.
 */
package com.pelreren.jss.pushnotification.notifications;

import com.google.gson.Gson;
import com.pelreren.jss.pushnotification.PushCapableApplication;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.PushProxyUtils;
import com.pelreren.jss.pushnotification.connections.JAMFPushProxyConnection;
import com.pelreren.jss.pushnotification.endpoints.EndPushServer;
import com.pelreren.jss.pushnotification.endpoints.PushProxyCheckInCapableEndpoint;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.EncodingUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PushProxyCheckInNotification extends PushNotification<PushProxyCheckInCapableEndpoint, JAMFPushProxyConnection>
{

    private static Logger jamfLog = Logger.getLogger(PushProxyCheckInNotification.class);

    /* Constructor */
    public PushProxyCheckInNotification(PushProxyCheckInCapableEndpoint endPoints)
    {
        super(endPoints);
    }

    @Override
    public boolean isValid()
    {
        // A null endpoint or a blank JAMF push token makes the notification invalid, and
        // getIndividualPushBytes dereferences the endpoint without a null check.
        return getEndPoint() != null && StringUtils.isNotBlank(getEndPoint().getJAMFPushToken());
    }

    @Override
    public JAMFPushProxyConnection createNewPushConnection()
    {
        return new JAMFPushProxyConnection();
    }

    @Override
    public boolean isApplicableForConnection(PushNotificationConnection connection)
    {
        return connection != null && connection.getTypeIdentifier() == PushNotificationConnection.ConnectionType.JAMFPUSHPROXY;
    }

    @Override
    public boolean contentEquals(PushNotification<?, ?> p)
    {
        // no content to be equal
        return p instanceof PushProxyCheckInNotification;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PushProxyCheckInNotification)) {
            return false;
        }

        final PushProxyCheckInNotification p = (PushProxyCheckInNotification) o;
        // A missing endpoint is treated as a null token; StringUtils.equals treats two nulls as
        // equal, so two check-ins without endpoints are equal.
        String myToken = getEndPoint() == null ? null : getEndPoint().getJAMFPushToken();
        String theirToken = p.getEndPoint() == null ? null : p.getEndPoint().getJAMFPushToken();
        return StringUtils.equals(myToken, theirToken);
    }

    @Override
    public int hashCode()
    {
        String myToken = getEndPoint() == null ? null : getEndPoint().getJAMFPushToken();
        // Matches equals by hashing only the token, and a null token hashes to 0.
        return myToken == null ? 0 : myToken.hashCode();
    }

    @Override
    public byte[] getIndividualPushBytes()
    {
        // The target server and application are fixed here rather than taken from the endpoint,
        // and message, badge and sound are all null.
        PushProxyUtils.PushProxyMessage message = new PushProxyUtils.PushProxyMessage(EndPushServer.GCM,
                PushCapableApplication.ANDROID_AGENT, CollectionUtils.arrayListWithObjects(new String[]{getEndPoint().getJAMFPushToken()}),
                null, null, null
        );
        Gson gson = getGsonInstance();
        String s = gson.toJson(message);
        return s.getBytes(EncodingUtils.DEFAULT_CHARSET);
    }

    @Override
    public byte[] batchPushes(Collection<PushNotification<?, ?>> pushes)
    {
        List<String> tokens = new LinkedList<String>();
        // Non-check-in pushes are ignored; each check-in contributes its token, including one from
        // this instance if it is in the collection.
        for (PushNotification<?, ?> push : pushes) {
            if(push instanceof PushProxyCheckInNotification) {
                tokens.add(((PushProxyCheckInNotification) push).getEndPoint().getJAMFPushToken());
            }
        }

        // Built only from the gathered tokens, so the result does not depend on this instance's
        // own endpoint.
        PushProxyUtils.PushProxyMessage message = new PushProxyUtils.PushProxyMessage(EndPushServer.GCM,
                PushCapableApplication.ANDROID_AGENT, tokens, null, null, null);
        Gson gson = getGsonInstance();
        String s = gson.toJson(message);
        return s.getBytes(EncodingUtils.DEFAULT_CHARSET);
    }

}
