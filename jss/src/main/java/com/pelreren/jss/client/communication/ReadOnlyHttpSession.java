/*
 * Takes a one-time copy of a session's metadata, attributes and legacy values in the constructor
 * and answers all reads from that copy. Later changes to the original session are not seen,
 * although attribute objects are shared by reference rather than cloned. Every method that would
 * change or end the session, and also getSessionContext, throws NotImplementedException.
 */
package com.pelreren.jss.client.communication;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.apache.commons.lang.NotImplementedException;

public class ReadOnlyHttpSession implements HttpSession {

    /**
     * These defaults remain when a null session is passed: new, empty id, zero times and interval,
     * no attributes or values, and a null context.
     */
    private boolean isNew = true;
    private int maxInactiveInterval = 0;
    private long creationTime = 0;
    private long lastAccessedTime = 0;
    private String id = "";
    private ServletContext servletContext = null;
    /**
     * Attributes and legacy values are kept in separate maps that match the two name sets the
     * source session reports.
     */
    private Properties attributes = new Properties();
    private Properties values = new Properties();

    public ReadOnlyHttpSession(HttpSession session) {
        if (session != null) {
            creationTime = session.getCreationTime();
            id = session.getId();
            lastAccessedTime = session.getLastAccessedTime();
            servletContext = session.getServletContext();
            maxInactiveInterval = session.getMaxInactiveInterval();
            isNew = session.isNew();
            Enumeration<String> attributeNames = session.getAttributeNames();

            // Each name is looked up on the source session during iteration, so the copy reflects
            // attribute values as they were at construction.
            while (attributeNames.hasMoreElements()) {
                String attributeName = String.valueOf(
                        attributeNames.nextElement());
                attributes.put(attributeName,
                        session.getAttribute(attributeName));
            }

            String[] valueNames = session.getValueNames();
            // Legacy value names are copied through the deprecated getValue, with one lookup per
            // name.
            for (int i = 0; i < valueNames.length; i++) {
                String valueName = valueNames[i];
                values.put(valueName, session.getValue(valueName));
            }
        }
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getLastAccessedTime() {
        // Fixed at construction; reads through this wrapper do not update it.
        return lastAccessedTime;
    }

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        // Mutators throw rather than ignore the call, so a caller that tries to change the session
        // gets an exception instead of a lost update.
        throw new NotImplementedException();
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    /**
     * @deprecated With no replacement.
     */
    @Deprecated
    @Override
    public HttpSessionContext getSessionContext() {
        throw new NotImplementedException(
                "HttpSessionContext is deprecated, and its use should be avoided in a read-only context");
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @deprecated Replaced by getAttribute(java.lang.String).
     */
    @Deprecated
    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public Enumeration<?> getAttributeNames() {
        // propertyNames lists the keys copied from the source session's attribute names.
        return attributes.propertyNames();
    }

    /**
     * @deprecated Replaced by getAttributeNames()
     */
    @Deprecated
    @Override
    public String[] getValueNames() {
        // The array is sized to the value count, so it comes back full, with no trailing nulls.
        return values.keySet().toArray(new String[values.size()]);
    }

    @Override
    public void setAttribute(String name, Object value) {
        throw new NotImplementedException();
    }

    /**
     * @deprecated Replaced by
     * setAttribute(java.lang.String, java.lang.Object)
     */
    @Deprecated
    public void putValue(String name, Object value) {
        throw new NotImplementedException();
    }

    @Override
    public void removeAttribute(String name) {
        throw new NotImplementedException();
    }

    /**
     * @deprecated Replaced by removeAttribute(java.lang.String)
     */
    @Deprecated
    public void removeValue(String name) {
        throw new NotImplementedException();
    }

    @Override
    public void invalidate() {
        throw new NotImplementedException();
    }

    @Override
    public boolean isNew() {
        return isNew;
    }
}
