/*
 * Maps one row of the gsx_connection table to a JPA entity that holds the settings for a GSX
 * connection: an enabled flag, account and ship-to numbers, credentials, language, time zone,
 * region, a URI and an auth type. Most String setters pass their argument through the inherited
 * checkStringForUnicodeCompliance and store what it returns. setShipToNo and setEncryptedPassword
 * store their argument as given. Equality and hash code are built from the eleven settings fields
 * and leave out the id, and toString masks both password fields.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The key has no generation strategy, so the stored id is whatever the object holds: 0 unless
 * setId or the persistence provider assigns another value.
 */
@Entity
@Table(name = "gsx_connection")
public class GSXConnectionEntity extends AbstractEntity
{
    
    /**
     * Generated Serial ID
     */
    private static final long serialVersionUID = -8874522065759430891L;
    
    /* 
     * Unique ID and primary key
     */
    @Id
    @Column(name = "gsx_connection_id")
    private Integer id = 0; //default ID
    
    /*
     * GSX Connection Options
     */
    @Column(name="enabled")
    private boolean enabled;
    
    @Column(name="account_no")
    private String accountNumber;

    @Column(name="shipto_no")
    private String shipToNo;
    
    @Column(name="username")
    private String username;
    
    @Column(name="password")
    private String password;
    
    /**
     * This is a column separate from password, and its setter skips the compliance check that
     * setPassword applies.
     */
    @Column(name="password_encrypted")
    private String encryptedPassword;

    @Column(name="language")
    private String language;

    @Column(name="time_zone")
    private String timeZone;

    @Column(name="region")
    private String region;

    @Column(name="uri")
    private String uri;

    @Column(name="auth_type")
    private String authType;
    
    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * This is a static accessor for the serialization constant, which is not a mapped column.
     */
    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber)
    {
        // The result of the inherited check is stored rather than the raw argument, so
        // getAccountNumber returns whatever that check produced.
        this.accountNumber = checkStringForUnicodeCompliance(accountNumber);
    }

    /**
     * Unlike most setters in this class, this one stores the value untouched.
     */
    public void setShipToNo(String shipToNo)
    {
        this.shipToNo = shipToNo;
    }
    
    public String getShipToNo()
    {
        return shipToNo;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = checkStringForUnicodeCompliance(username);
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = checkStringForUnicodeCompliance(password);
    }

    public String getEncryptedPassword()
    {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword)
    {
        // The value is stored as given, without the compliance check.
        this.encryptedPassword = encryptedPassword;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = checkStringForUnicodeCompliance(language);
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = checkStringForUnicodeCompliance(timeZone);
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = checkStringForUnicodeCompliance(region);
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = checkStringForUnicodeCompliance(uri);
    }

    public String getAuthType()
    {
        return authType;
    }

    public void setAuthType(String authType)
    {
        this.authType = checkStringForUnicodeCompliance(authType);
    }

    @Override
    public String toString()
    {
        // Every settings field is printed by name except id. Both password fields print a fixed
        // run of asterisks whatever they hold, even null, while the other fields print as stored,
        // null included.
        return new ToStringBuilder(this)
            .append("enabled", this.enabled)
            .append("account_no", this.accountNumber)
            .append("shipto_no", this.shipToNo)
            .append("username", this.username)
            .append("password", "*******") //we don't want to display the password, just display star's instead
            .append("password_encrypted", "*******") //we don't want to display the password, just display star's instead
            .append("language", this.language)
            .append("time_zone", this.timeZone)
            .append("region", this.region)
            .append("uri", this.uri)
            .append("auth_type", this.authType)
            .toString();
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
        // The getClass comparison means a subclass instance never equals a GSXConnectionEntity,
        // even when all its fields match.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final GSXConnectionEntity other = (GSXConnectionEntity) obj;
        // Only the eleven settings fields are compared, not id, so two rows with different keys
        // but identical settings are equal. EqualsBuilder treats two nulls as equal.
        return new EqualsBuilder()
            .append(this.enabled, other.enabled)
            .append(this.accountNumber, other.accountNumber)
            .append(this.shipToNo, other.shipToNo)
            .append(this.username, other.username)
            .append(this.password, other.password)
            .append(this.encryptedPassword, other.encryptedPassword)
            .append(this.language, other.language)
            .append(this.timeZone, other.timeZone)
            .append(this.region, other.region)
            .append(this.uri, other.uri)
            .append(this.authType, other.authType)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        // The same eleven fields that equals compares are hashed, which keeps equal objects'
        // hashes equal. Since id is left out, setting an id does not change the hash, but changing
        // any setting does.
        return new HashCodeBuilder()
            .append(this.enabled)
            .append(this.accountNumber)
            .append(this.shipToNo)
            .append(this.username)
            .append(this.password)
            .append(this.encryptedPassword)
            .append(this.language)
            .append(this.timeZone)
            .append(this.region)
            .append(this.uri)
            .append(this.authType)
            .toHashCode();
    }
    
}
