/*
 * Base class for a push aimed at one endpoint and sent over a matching connection type. Subclasses
 * decide validity, which connections accept them, their equality, and how their bytes are built
 * alone or in a batch. A single Gson instance is shared through a lazily loaded holder class, and
 * the command queue entry is read from the endpoint.
 */
package com.pelreren.jss.pushnotification;

import com.google.gson.Gson;

import java.util.Collection;

public abstract class PushNotification<T extends PushCapableEndpoint, K extends PushNotificationConnection> {

    /**
     * Holder class: the JVM initializes it, and so creates the Gson, only on the first
     * getGsonInstance call, and class initialization makes that one-time creation thread-safe.
     */
    private static class GsonHolder {
        public static Gson instance = new Gson();
    }

    protected static Gson getGsonInstance() {
        return GsonHolder.instance;
    }

    private T endPoint;

    public PushNotification(T endPoint) {
        this.endPoint = endPoint;
    }

    public T getEndPoint() {
        return endPoint;
    }

    public abstract K createNewPushConnection();
    public abstract boolean isApplicableForConnection(PushNotificationConnection connection);
    public abstract boolean isValid();
    /**
     * Declared abstract so that every concrete subclass must define its own equality and hash.
     */
    public abstract boolean equals(Object o);
    public abstract int hashCode();
    public abstract boolean contentEquals(PushNotification<?, ?> pushNotification);

    public abstract byte[] getIndividualPushBytes();
    public abstract byte[] batchPushes(Collection<PushNotification<?, ?>>pushes);

    public CommandQueueInformation getCommandQueueInformation() {
        // A null endpoint gives null instead of throwing.
        return (getEndPoint() != null) ? getEndPoint().getCommandQueueInformation() : null;
    }

}
