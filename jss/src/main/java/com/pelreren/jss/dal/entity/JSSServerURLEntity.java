/*
 * Maps a row of jss_server_url to a JPA entity holding an HTTP URI string and an HTTPS URI string.
 * Both setters and the two-argument constructor pass values through the inherited compliance
 * check. The id defaults to 0 and has no setter here. Unlike the other entities in this package,
 * this one includes id in equals and hashCode.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This class is used to store the URIs for the server to use
 */
@Entity
@Table(name = "jss_server_url")
public class JSSServerURLEntity extends AbstractEntity
{
    
    /**
     * Generated Serial ID
     */
    private static final long serialVersionUID = 8006477399467838313L;
    
    /* 
     * Unique ID and primary key
     */
    @Id
    @Column(name = "jss_server_url_id")
    private Integer id = 0; //default ID
    
    /*
     * HTTP URI
     */
    @Column(name="http")
    private String http;
    
    /*
     * HTTPS URI
     */
    @Column(name="https")
    private String https;

    /**
     * JPA needs this constructor, because declaring the two-argument one removes Java's implicit
     * default.
     */
    public JSSServerURLEntity()
    {

    }
    
    /**
     * An instance built this way keeps id 0, so two built with the same URIs are equal.
     */
    public JSSServerURLEntity(String http, String https) {
    	super();
    	this.http = checkStringForUnicodeCompliance(http);
    	this.https = checkStringForUnicodeCompliance(https);
    }

    /**
     * This is a getter only, so code using this class cannot change the key from its default of 0.
     */
    public Integer getId()
    {
        return id;
    }

    public String getHttp()
    {
        return http;
    }

    public void setHttp(String http)
    {
        this.http = checkStringForUnicodeCompliance(http);
    }

    public String getHttps()
    {
        return https;
    }

    public void setHttps(String https)
    {
        this.https = checkStringForUnicodeCompliance(https);
    }
    
    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
            .append("id", this.id)
            .append("http", this.http)
            .append("https", this.https)
            .toString();
    }
    
    @Override
    public int hashCode()
    {
        // Because id is included, an instance with id 0 and a loaded row with the same URIs hash
        // differently unless the loaded row also has id 0.
        return new HashCodeBuilder()
            .append(this.id)
            .append(this.http)
            .append(this.https)
            .toHashCode();
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final JSSServerURLEntity other = (JSSServerURLEntity) obj;
        // Matching on id as well as both URIs keeps this consistent with hashCode.
        return new EqualsBuilder()
            .append(this.id, other.id)
            .append(this.http, other.http)
            .append(this.https, other.https)
            .isEquals();
    }
}
