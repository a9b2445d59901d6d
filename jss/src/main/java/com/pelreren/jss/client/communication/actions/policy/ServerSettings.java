/*
 * Holds how a client reaches the server that holds a file: the connection type, the authentication
 * style, and the credentials or URL that go with them. equals and hashCode use all nine fields, so
 * settings work as keys in hash-based collections. Two entries that differ in any field, even only
 * the password, stay distinct.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;

/**
 * How a client connects to the server that holds a file: the connection type, the way it
 * authenticates and the credentials or mount URL that go with them. Two settings are equal when
 * they describe the same server the same way, so a server is listed once in a response.
 */
public class ServerSettings
{
    public enum ConnectionType
    {
        HTTP, AFP, SMB
    }

    public enum AuthorizationType
    {
        none, UsernamePassword, Certificate
    }

    private int id;
    private String displayName;
    private DistributionTechnologyType type;
    private ConnectionType connectionType;
    private AuthorizationType authType;
    private String username;
    private String password;
    private String certificateName;
    private String connectionUrl;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public DistributionTechnologyType getType()
    {
        return type;
    }

    public void setType(DistributionTechnologyType type)
    {
        this.type = type;
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    public AuthorizationType getAuthType()
    {
        return authType;
    }

    public void setAuthType(AuthorizationType authType)
    {
        this.authType = authType;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getCertificateName()
    {
        return certificateName;
    }

    public void setCertificateName(String certificateName)
    {
        this.certificateName = certificateName;
    }

    public String getConnectionUrl()
    {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl)
    {
        this.connectionUrl = connectionUrl;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The identity check first makes comparing an object with itself cheap.
        if (this == obj)
        {
            return true;
        }
        // The class comparison means an instance of a subclass never equals a plain
        // ServerSettings, even with identical fields.
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        ServerSettings other = (ServerSettings) obj;
        // The int and the enums are compared with ==; the strings go through Objects.equals, so
        // two nulls match and a null never matches a non-null value.
        return id == other.id
                && type == other.type
                && connectionType == other.connectionType
                && authType == other.authType
                && java.util.Objects.equals(displayName, other.displayName)
                && java.util.Objects.equals(username, other.username)
                && java.util.Objects.equals(password, other.password)
                && java.util.Objects.equals(certificateName, other.certificateName)
                && java.util.Objects.equals(connectionUrl, other.connectionUrl);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same nine fields that equals compares, so equal objects get equal hash codes;
        // null fields are allowed.
        return java.util.Objects.hash(id, displayName, type, connectionType, authType, username, password, certificateName, connectionUrl);
    }
}
