/*
 * Maps one row of jss_memcached_endpoints: a host name, a port and an enabled flag for one
 * memcached server of the cache configuration. The database assigns the row id, and the id has no
 * getter or setter, so code outside the persistence layer works only with the other three fields,
 * which also define equality.
 */
package com.pelreren.jss.dal.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A memcached server of the cache configuration, row of the table jss_memcached_endpoints.
 */
@Entity
@Table(name = "jss_memcached_endpoints")
public class JssMemcachedEndpointEntity extends AbstractEntity
{
    private static final long serialVersionUID = 4312950770914567466L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "host_name")
    private String hostName;

    /**
     * A primitive int, so it is 0 when unset; no range is checked here.
     */
    @Column(name = "port")
    private int port;

    @Column(name = "enabled")
    private boolean enabled;

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = checkStringForUnicodeCompliance(hostName);
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Endpoints are equal when they name the same server and are both enabled or both not; the
     * id is left out.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        JssMemcachedEndpointEntity other = (JssMemcachedEndpointEntity) o;
        return port == other.port && enabled == other.enabled && Objects.equals(hostName, other.hostName);
    }

    @Override
    public int hashCode()
    {
        // Built from the same three fields that equals compares. Because endpoints live in a
        // HashSet, changing any of these fields on an endpoint already in the set changes its hash
        // and can hide it from lookups.
        return Objects.hash(hostName, port, enabled);
    }

    @Override
    public String toString()
    {
        return "JssMemcachedEndpointEntity[id=" + id + ", hostName=" + hostName + ", port=" + port + ", enabled=" + enabled + "]";
    }
}
