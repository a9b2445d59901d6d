/*
 * Maps the proxy settings of one JSAM: four timeouts in seconds, a version number and the list of
 * connections that point back to it. The key is not generated; the constructor supplies it and
 * nothing changes it afterwards. The connection list is the inverse side of the relation, so
 * changing the list alone changes nothing in the table. Each connection's own parent field decides
 * which row it belongs to.
 */
package com.pelreren.jss.dal.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * The LDAP proxy settings of one JSAM, row of the table lps_server_settings; its id is the JSAM's
 * id. The connections belong to it through lps_connection_settings.
 */
@Entity
@Table(name = "lps_server_settings")
public class LpsServerSettingsEntity extends AbstractEntity
{
    private static final long serialVersionUID = 2683911693151658380L;

    /**
     * Set only by the constructor, or by JPA when loading, because there is no setter.
     */
    @Id
    @Column(name = "jsam_id")
    private Integer jsamId;

    @Column(name = "version")
    private Integer version;

    /**
     * The timeouts are wrapper Integers, so a NULL column reads back as null rather than 0, and
     * unboxing one without a check can fail.
     */
    @Column(name = "server_start_timeout_seconds")
    private Integer serverStartTimeoutSeconds;

    @Column(name = "server_shutdown_timeout_seconds")
    private Integer serverShutdownTimeoutSeconds;

    @Column(name = "transfer_thread_start_timeout_seconds")
    private Integer transferThreadStartTimeoutSeconds;

    @Column(name = "transfer_thread_shutdown_timeout_seconds")
    private Integer transferThreadShutdownTimeoutSeconds;

    /**
     * In the order the connections were added.
     */
    @OneToMany(mappedBy = "lpsServerSettingsEntity", fetch = FetchType.EAGER)
    @OrderBy("id")
    private List<LpsConnectionSettingsEntity> connectionSettings = new ArrayList<LpsConnectionSettingsEntity>();

    /**
     * For JPA, which leaves jsamId null until the row's values are loaded.
     */
    public LpsServerSettingsEntity()
    {
    }

    public LpsServerSettingsEntity(Integer jsamId)
    {
        this.jsamId = jsamId;
    }

    public Integer getJsamId()
    {
        return jsamId;
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public Integer getServerStartTimeoutSeconds()
    {
        return serverStartTimeoutSeconds;
    }

    public void setServerStartTimeoutSeconds(Integer serverStartTimeoutSeconds)
    {
        this.serverStartTimeoutSeconds = serverStartTimeoutSeconds;
    }

    public Integer getServerShutdownTimeoutSeconds()
    {
        return serverShutdownTimeoutSeconds;
    }

    public void setServerShutdownTimeoutSeconds(Integer serverShutdownTimeoutSeconds)
    {
        this.serverShutdownTimeoutSeconds = serverShutdownTimeoutSeconds;
    }

    public Integer getTransferThreadStartTimeoutSeconds()
    {
        return transferThreadStartTimeoutSeconds;
    }

    public void setTransferThreadStartTimeoutSeconds(Integer transferThreadStartTimeoutSeconds)
    {
        this.transferThreadStartTimeoutSeconds = transferThreadStartTimeoutSeconds;
    }

    public Integer getTransferThreadShutdownTimeoutSeconds()
    {
        return transferThreadShutdownTimeoutSeconds;
    }

    public void setTransferThreadShutdownTimeoutSeconds(Integer transferThreadShutdownTimeoutSeconds)
    {
        this.transferThreadShutdownTimeoutSeconds = transferThreadShutdownTimeoutSeconds;
    }

    /**
     * Returns the live list, not a copy, so changes made through it act on this entity. The list
     * is fetched eagerly together with the settings and sorted by the connections' id property,
     * ascending.
     */
    public List<LpsConnectionSettingsEntity> getConnectionSettings()
    {
        return connectionSettings;
    }

    /**
     * Adds the connection to the in-memory list only and does not touch the connection, whose
     * parent is fixed by its own constructor.
     */
    public void addLpsConnectionSettingsEntity(LpsConnectionSettingsEntity lpsConnectionSettingsEntity)
    {
        connectionSettings.add(lpsConnectionSettingsEntity);
    }

    /**
     * List.remove drops the first element equal to the argument. This method itself issues no
     * delete for the connection's row.
     */
    public void removeLpsConnectionSettingsEntity(LpsConnectionSettingsEntity lpsConnectionSettingsEntity)
    {
        connectionSettings.remove(lpsConnectionSettingsEntity);
    }

    @Override
    public String toString()
    {
        // Prints the scalar settings but not the connection list.
        return "LpsServerSettingsEntity[jsamId=" + jsamId + ", version=" + version + ", serverStartTimeoutSeconds=" + serverStartTimeoutSeconds
                + ", serverShutdownTimeoutSeconds=" + serverShutdownTimeoutSeconds + ", transferThreadStartTimeoutSeconds="
                + transferThreadStartTimeoutSeconds + ", transferThreadShutdownTimeoutSeconds=" + transferThreadShutdownTimeoutSeconds + "]";
    }
}
