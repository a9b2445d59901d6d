/*
 * Base class for a typed push connection. sendNotification gates each push on isValid and
 * isApplicableForConnection before handing it to the subclass's processNotification; rejected
 * pushes are only logged. Subclasses supply open, close, isAlive and the error domain, while flush
 * defaults to doing nothing. Equality and hash depend only on the connection type, so any two
 * connections of one type count as equal.
 */
package com.pelreren.jss.pushnotification;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class PushNotificationConnection {

    private static final Logger jamfLog = Logger.getLogger(PushNotificationConnection.class);

    public static enum ConnectionType {
       APNS, JAMFPUSHPROXY, TEST
    }

    private ConnectionType type;

    public PushNotificationConnection(ConnectionType type) {
        this.type = type;
    }

    public ConnectionType getTypeIdentifier() {
        return type;
    }

    /**
     * A rejected push raises no exception: the caller sees a normal return and the push is only
     * logged at warn level.
     */
    public void sendNotification(PushNotification<?, ?> push) throws PushNotificationException, IOException {
        // isValid is checked first, so isApplicableForConnection is not called for an invalid
        // push.
        if (push.isValid() && push.isApplicableForConnection(this)) {
            processNotification(push);
        } else {
            jamfLog.warn("Push notification: " + push + " was not valid or was not applicable for " + this);
        }
    }

    public abstract void open() throws PushNotificationException, IOException;
    protected abstract void processNotification(PushNotification<?, ?> push) throws PushNotificationException, IOException;
    public abstract void close() throws PushNotificationException, IOException;
    /**
     * Default no-op for connections that do not buffer.
     */
    public void flush() throws PushNotificationException, IOException {}

    public abstract boolean isAlive();
    public boolean equals(Object o) {
        if (!(o instanceof PushNotificationConnection))
            return false;

        PushNotificationConnection conn = (PushNotificationConnection)o;
        // Enum identity comparison; two null types also compare equal.
        return conn.getTypeIdentifier() == getTypeIdentifier();
    }

    public abstract String getErrorDomain();

    public int hashCode() {
        // Null type hashes to 0, which keeps it consistent with equals treating two null types as
        // equal.
        return (getTypeIdentifier() == null) ? 0 : getTypeIdentifier().hashCode();
    }

}
