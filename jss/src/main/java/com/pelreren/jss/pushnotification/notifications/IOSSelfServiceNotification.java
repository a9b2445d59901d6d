/*
 * Builds iOS Self Service push payloads that go to APNs through the JAMF push proxy, carrying an
 * alert message, a badge count or both, plus the endpoint's application type and custom payload
 * attributes. A notification is only valid when its endpoint has a non-blank application push
 * token, and only JAMFPUSHPROXY connections accept it. The payload is a PushProxyMessage
 * serialized to JSON with the shared Gson instance and encoded with the default charset. It is
 * built either for this notification's own token or, when batching, for the tokens of every iOS
 * Self Service push in the collection.
 */
package com.pelreren.jss.pushnotification.notifications;

import com.google.gson.Gson;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.PushProxyUtils;
import com.pelreren.jss.pushnotification.connections.JAMFPushProxyConnection;
import com.pelreren.jss.pushnotification.endpoints.EndPushServer;
import com.pelreren.jss.pushnotification.endpoints.PushProxyApplicationCapableEndpoint;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.EncodingUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class IOSSelfServiceNotification extends PushNotification<PushProxyApplicationCapableEndpoint, JAMFPushProxyConnection>
{

    private static final Logger jamfLog = Logger.getLogger(IOSSelfServiceNotification.class);

    /* Instance */
    private String message;
    /**
     * Nullable: null means no badge is set, as the message-only constructor leaves it.
     */
    private Integer badge;
    /**
     * Set only in the constructor, so every notification of this type uses the "default" sound.
     */
    private String sound;

    public IOSSelfServiceNotification(PushProxyApplicationCapableEndpoint endPoint, String message, Integer badge)
    {
        super(endPoint);
        this.message = message;
        this.badge = badge;
        sound = "default";
    }

    public IOSSelfServiceNotification(PushProxyApplicationCapableEndpoint endPoint, String message)
    {
        // Message-only alert: the badge stays null.
        this(endPoint, message, null);
    }

    public IOSSelfServiceNotification(PushProxyApplicationCapableEndpoint endPoint, Integer badge)
    {
        // Badge-only update: the message stays null.
        this(endPoint, null, badge);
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
    public boolean isValid()
    {
        // A null endpoint or a blank token, such as "" or "   ", makes the notification invalid,
        // and the byte builders below call getEndPoint() without a null check.
        return getEndPoint() != null && StringUtils.isNotBlank(getEndPoint().getApplicationPushToken());
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof IOSSelfServiceNotification)) {
            return false;
        }

        final IOSSelfServiceNotification p = (IOSSelfServiceNotification) o;

        // A null endpoint counts as a null token, so two notifications with no endpoint and the
        // same message and badge are equal.
        final String thisAPNToken = getEndPoint() == null ? null : getEndPoint().getApplicationPushToken();
        final String thatAPNToken = p.getEndPoint() == null ? null : p.getEndPoint().getApplicationPushToken();
        final boolean tokensEqual = StringUtils.equals(thisAPNToken, thatAPNToken);

        final boolean messagesEqual = StringUtils.equals(message, p.message);
        final boolean badgesEqual = ObjectUtils.equals(badge, p.badge);

        return tokensEqual && messagesEqual && badgesEqual;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three values that equals compares, so equal notifications get equal
        // hashes; with a null token, message and badge the result is 31*(31*(31*1+0)+0)+0 = 29791.
        String token = getEndPoint() == null ? null : getEndPoint().getApplicationPushToken();
        final int prime = 31;
        int hashCode = 1;
        hashCode = (prime * hashCode) + ((token == null) ? 0 : token.hashCode());
        hashCode = (prime * hashCode) + ((message == null) ? 0 : message.hashCode());
        hashCode = (prime * hashCode) + ((badge == null) ? 0 : badge.hashCode());
        return hashCode;
    }

    @Override
    public boolean contentEquals(PushNotification<?, ?> o)
    {
        // Unlike equals, this ignores the push token, so notifications for different devices match
        // when they carry the same message and badge.
        if (!(o instanceof IOSSelfServiceNotification)) {
            return false;
        }

        final IOSSelfServiceNotification p = (IOSSelfServiceNotification) o;
        return ObjectUtils.equals(message, p.message) && ObjectUtils.equals(badge, p.badge);
    }

    @Override
    public byte[] getIndividualPushBytes()
    {
        // Requires a non-null endpoint; the token list holds only this endpoint's application push
        // token.
        PushProxyUtils.PushProxyMessage pushMessage = new PushProxyUtils.PushProxyMessage(EndPushServer.APNS,
                getEndPoint().getApplicationType(), CollectionUtils.arrayListWithObjects(new String[]{getEndPoint().getApplicationPushToken()}),
                message, badge, sound, getEndPoint().getCustomPayloadAttributes());
        Gson gson = getGsonInstance();
        String s = gson.toJson(pushMessage);
        jamfLog.debug("Individual iOS SS push: " + s);
        return s.getBytes(EncodingUtils.DEFAULT_CHARSET);
    }

    @Override
    public byte[] batchPushes(Collection<PushNotification<?, ?>> pushes)
    {
        // Pushes of other types in the collection are skipped without error, and each iOS Self
        // Service push adds one token, so duplicates are not removed.
        List<String> tokens = new LinkedList<String>();
        for (PushNotification<?, ?> push : pushes) {
            if (push instanceof IOSSelfServiceNotification) {
                tokens.add(((IOSSelfServiceNotification) push).getEndPoint().getApplicationPushToken());
            }
        }

        // Only the tokens come from the collection; message, badge, sound, application type and
        // custom payload attributes all come from this instance.
        PushProxyUtils.PushProxyMessage pushMessage = new PushProxyUtils.PushProxyMessage(EndPushServer.APNS,
                getEndPoint().getApplicationType(), tokens, message, badge, sound,
                getEndPoint().getCustomPayloadAttributes());
        Gson gson = getGsonInstance();
        String s = gson.toJson(pushMessage);
        jamfLog.debug("Batch iOS SS push: " + s);
        return s.getBytes(EncodingUtils.DEFAULT_CHARSET);
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation()
    {
        // No command queue information is reported for this notification type.
        return null;
    }
}
