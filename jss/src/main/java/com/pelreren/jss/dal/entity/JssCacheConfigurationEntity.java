/*
 * Holds the cache settings as a single row keyed by an id the caller assigns, with the memcached
 * servers as child rows joined through jss_cache_configuration_id. The endpoint set is loaded
 * together with the configuration. Because the set cascades every operation and removes orphans, a
 * save writes the endpoints that were added and deletes the ones that were dropped. equals
 * compares the settings and the endpoints by value and ignores the id, while hashCode is built
 * from the settings alone.
 */
package com.pelreren.jss.dal.entity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The cache configuration in use (Ehcache or memcached), row of the table jss_cache_configuration;
 * there is one row, id 0. The memcached endpoints are saved and removed with it.
 */
@Entity
@Table(name = "jss_cache_configuration")
public class JssCacheConfigurationEntity extends AbstractEntity
{
    private static final long serialVersionUID = -7408226914390722911L;

    @Id
    @Column(name = "id")
    private Integer id;

    @Column(name = "cache_type")
    private String cacheType;

    @Column(name = "time_to_live_seconds")
    private Integer timeToLiveSeconds;

    @Column(name = "time_to_idle_seconds")
    private Integer timeToIdleSeconds;

    /**
     * Kept as a string, so any size notation passes through here unparsed.
     */
    @Column(name = "ehcache_max_bytes_local_heap")
    private String ehcacheMaxBytesLocalHeap;

    @Column(name = "cache_unique_id")
    private String cacheUniqueId;

    /**
     * Boxed, so null means not set, and equals treats null as different from false.
     */
    @Column(name = "elasticache")
    private Boolean elasticache;

    /**
     * Loaded eagerly with the configuration; the cascade covers every operation, and orphan
     * removal deletes an endpoint's row once it leaves this set. The foreign key sits in the
     * endpoints table, and the endpoint class has no field pointing back.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "jss_cache_configuration_id")
    private Set<JssMemcachedEndpointEntity> jssMemcachedEndpointEntities = new HashSet<JssMemcachedEndpointEntity>();

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getCacheType()
    {
        return cacheType;
    }

    public void setCacheType(String cacheType)
    {
        this.cacheType = checkStringForUnicodeCompliance(cacheType);
    }

    public Integer getTimeToLiveSeconds()
    {
        return timeToLiveSeconds;
    }

    public void setTimeToLiveSeconds(Integer timeToLiveSeconds)
    {
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    public Integer getTimeToIdleSeconds()
    {
        return timeToIdleSeconds;
    }

    public void setTimeToIdleSeconds(Integer timeToIdleSeconds)
    {
        this.timeToIdleSeconds = timeToIdleSeconds;
    }

    public String getEhcacheMaxBytesLocalHeap()
    {
        return ehcacheMaxBytesLocalHeap;
    }

    public void setEhcacheMaxBytesLocalHeap(String ehcacheMaxBytesLocalHeap)
    {
        this.ehcacheMaxBytesLocalHeap = checkStringForUnicodeCompliance(ehcacheMaxBytesLocalHeap);
    }

    public String getCacheUniqueId()
    {
        return cacheUniqueId;
    }

    public void setCacheUniqueId(String cacheUniqueId)
    {
        this.cacheUniqueId = checkStringForUnicodeCompliance(cacheUniqueId);
    }

    public Boolean getElasticache()
    {
        return elasticache;
    }

    public void setElasticache(Boolean elasticache)
    {
        this.elasticache = elasticache;
    }

    /**
     * Never null.
     */
    public Set<JssMemcachedEndpointEntity> getJssMemcachedEndpointEntities()
    {
        return jssMemcachedEndpointEntities;
    }

    /**
     * The set held here is refilled rather than replaced, so the stored endpoints that are left out
     * are removed when the configuration is saved.
     */
    public void setJssMemcachedEndpointEntities(Set<JssMemcachedEndpointEntity> jssMemcachedEndpointEntities)
    {
        // Passing in the set already held is skipped, because clearing first would also empty the
        // argument, the addAll after it would add nothing, and the configuration would be left
        // with no endpoints.
        if (jssMemcachedEndpointEntities != this.jssMemcachedEndpointEntities)
        {
            this.jssMemcachedEndpointEntities.clear();
            // A null argument leaves the set empty, so every stored endpoint is removed on save.
            if (jssMemcachedEndpointEntities != null)
            {
                this.jssMemcachedEndpointEntities.addAll(jssMemcachedEndpointEntities);
            }
        }
    }

    /**
     * Two configurations are equal when every setting and endpoint is; the id is left out, so a
     * configuration read from the property files equals the stored one it matches.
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
        JssCacheConfigurationEntity other = (JssCacheConfigurationEntity) o;
        // Both endpoint sets are copied into new HashSets before comparing. The copies rehash each
        // endpoint by its current host, port and enabled values, so an endpoint changed after it
        // was added is still matched, and the comparison goes by content whatever set type the
        // field holds. For example, two configurations with the same settings and one endpoint
        // each, host a, port 11211, enabled, are equal even when their ids differ.
        return Objects.equals(cacheType, other.cacheType)
                && Objects.equals(timeToLiveSeconds, other.timeToLiveSeconds)
                && Objects.equals(timeToIdleSeconds, other.timeToIdleSeconds)
                && Objects.equals(ehcacheMaxBytesLocalHeap, other.ehcacheMaxBytesLocalHeap)
                && Objects.equals(cacheUniqueId, other.cacheUniqueId)
                && Objects.equals(elasticache, other.elasticache)
                && Objects.equals(new HashSet<JssMemcachedEndpointEntity>(jssMemcachedEndpointEntities),
                                  new HashSet<JssMemcachedEndpointEntity>(other.jssMemcachedEndpointEntities));
    }

    @Override
    public int hashCode()
    {
        // Leaves out the id and the endpoints; configurations that are equal have equal settings,
        // so they still hash the same.
        return Objects.hash(cacheType, timeToLiveSeconds, timeToIdleSeconds, ehcacheMaxBytesLocalHeap, cacheUniqueId, elasticache);
    }

    @Override
    public String toString()
    {
        return "JssCacheConfigurationEntity[id=" + id + ", cacheType=" + cacheType + ", timeToLiveSeconds=" + timeToLiveSeconds
                + ", timeToIdleSeconds=" + timeToIdleSeconds + ", ehcacheMaxBytesLocalHeap=" + ehcacheMaxBytesLocalHeap
                + ", cacheUniqueId=" + cacheUniqueId + ", elasticache=" + elasticache
                + ", jssMemcachedEndpointEntities=" + jssMemcachedEndpointEntities + "]";
    }
}
