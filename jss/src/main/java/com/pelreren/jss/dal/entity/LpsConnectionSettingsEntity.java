/*
 * Maps one proxy connection to its table row and ties it to the LpsServerSettingsEntity that owns
 * it. The database assigns the id on insert. The full constructor fills every other field, and
 * there are no setters, so those fields are only read afterwards. The two address strings pass
 * through checkStringForUnicodeCompliance on the way in.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One connection the LDAP proxy of a JSAM offers (the address and port it listens on and the LDAP
 * server it forwards to), row of the table lps_connection_settings.
 */
@Entity
@Table(name = "lps_connection_settings")
public class LpsConnectionSettingsEntity extends AbstractEntity
{
    private static final long serialVersionUID = -8931185473431017322L;

    /**
     * Null until the row is inserted, because IDENTITY leaves the value to the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "lps_connection_settings_id")
    private Integer id;

    /**
     * This is the owning side of the link. The join column is written from this field, not from
     * the parent's connectionSettings list, and it may not be null.
     */
    @ManyToOne
    @JoinColumn(name = "lps_server_settings_id", nullable = false)
    private LpsServerSettingsEntity lpsServerSettingsEntity;

    @Column(name = "lps_bind_address")
    private String lpsBindAddress;

    @Column(name = "lps_bind_port")
    private Integer lpsBindPort;

    @Column(name = "ldap_server_address")
    private String ldapServerAddress;

    @Column(name = "ldap_server_port")
    private Integer ldapServerPort;

    /**
     * A primitive, so it is false unless the constructor says otherwise.
     */
    @Column(name = "ldaps")
    private boolean ldaps;

    /**
     * JPA requires a no-argument constructor for loading rows; every field stays null or false
     * here.
     */
    public LpsConnectionSettingsEntity()
    {
    }

    public LpsConnectionSettingsEntity(LpsServerSettingsEntity lpsServerSettingsEntity, String lpsBindAddress, Integer lpsBindPort,
                                       String ldapServerAddress, Integer ldapServerPort, boolean ldaps)
    {
        this.lpsServerSettingsEntity = lpsServerSettingsEntity;
        // The stored address is what checkStringForUnicodeCompliance returns, which need not be
        // the argument itself, while the ports are kept as given.
        this.lpsBindAddress = checkStringForUnicodeCompliance(lpsBindAddress);
        this.lpsBindPort = lpsBindPort;
        this.ldapServerAddress = checkStringForUnicodeCompliance(ldapServerAddress);
        this.ldapServerPort = ldapServerPort;
        this.ldaps = ldaps;
    }

    public Integer getId()
    {
        return id;
    }

    public LpsServerSettingsEntity getLpsServerSettingsEntity()
    {
        return lpsServerSettingsEntity;
    }

    public String getLpsBindAddress()
    {
        return lpsBindAddress;
    }

    public Integer getLpsBindPort()
    {
        return lpsBindPort;
    }

    public String getLdapServerAddress()
    {
        return ldapServerAddress;
    }

    public Integer getLdapServerPort()
    {
        return ldapServerPort;
    }

    public boolean isLdaps()
    {
        return ldaps;
    }

    @Override
    public String toString()
    {
        // Leaves out the parent entity, just as the parent's toString leaves out its connections,
        // so neither prints the other.
        return "LpsConnectionSettingsEntity[id=" + id + ", lpsBindAddress=" + lpsBindAddress + ", lpsBindPort=" + lpsBindPort
                + ", ldapServerAddress=" + ldapServerAddress + ", ldapServerPort=" + ldapServerPort + ", ldaps=" + ldaps + "]";
    }
}
