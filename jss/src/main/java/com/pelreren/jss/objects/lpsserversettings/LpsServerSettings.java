/*
 * Represents the LPS settings stored for one JSAM as a CRUDObject: a version number, four timeouts
 * and a list of connection entries. The JSAM id doubles as the object's identity: getID and setID
 * read and write jsamId, and equals and hashCode compare only that field. Create, read, update and
 * delete are all delegated to LpsServerSettingsHelper, which is fetched from SpringBridge on first
 * use and kept in a field.
 */
package com.pelreren.jss.objects.lpsserversettings;

import static com.google.common.base.Preconditions.checkNotNull;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class represents LPS parameters that are to be stored in JSS and send out to JSAM runtime.
 */
public class LpsServerSettings extends CRUDObject {

    /**
     * Returned by getID while no JSAM id is assigned.
     */
    public static final int UNASSIGNED_ID = -1;

    /**
     * A fixed default name; setName can replace it, and no other field feeds into it.
     */
    private String name = "LPS Settings";

    // jsam id to which this settings are assigned
    private Integer jsamId;

    // version of the settings
    private Integer version;

    // timeout before LPS server start is considered to fail
    private Integer serverStartTimeoutSeconds;

    // timeout before LPS server shutdown is considered to fail
    private Integer serverShutdownTimeoutSeconds;

    // timeout before password transfer thread start is considered to fail
    private Integer transferThreadStartTimeoutSeconds;

    // timeout before password transfer thread shutdown is considered to fail
    private Integer transferThreadShutdownTimeoutSeconds;

    /**
     * Starts empty and is exposed directly by getConnectionSettings, so callers such as the entity
     * transformer fill it by adding to the returned list.
     */
    private List<LpsConnectionSettings> connectionSettings = new ArrayList<>();

    private LpsServerSettingsHelper lpsServerSettingsHelper;

    /**
     * Runs init, so the privilege source is set for every instance, including those built by the
     * entity transformer through this constructor.
     */
    public LpsServerSettings() {
        init();
    }

    public LpsServerSettings(Integer jsamId) {
        this();
        // Rejects a null JSAM id with NullPointerException; the no-argument constructor and
        // setJsamId accept null.
        this.jsamId = checkNotNull(jsamId);
    }

    @Override
    protected void init() {
        // A fresh LDAPServer is handed to setInheritPrivilegesFromObject, the CRUDObject hook that
        // both constructors reach through this method.
        setInheritPrivilegesFromObject(new LDAPServer());
    }

    @Override
    public int getID() {
        // A null jsamId maps to UNASSIGNED_ID, so settings built without a JSAM report -1 here;
        // read passes this value to the helper.
        return jsamId == null ? UNASSIGNED_ID : jsamId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setID(int id) {
        // The int is boxed into jsamId, so after setID the id is never null.
        jsamId = id;
    }

    @Override
    public boolean create(Account user) {
        return getLpsServerSettingsHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return getLpsServerSettingsHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return getLpsServerSettingsHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return getLpsServerSettingsHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_LPS_SERVER_SETTINGS;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Gives no description, plain or HTML.
        return null;
    }

    @Override
    public int hashCode() {
        // Hashes only jsamId, matching equals; two instances with a null jsamId hash and compare
        // equal whatever their other fields hold.
        return Objects.hash(jsamId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LpsServerSettings other = (LpsServerSettings) obj;
        return Objects.equals(jsamId, other.jsamId);
    }

    public Integer getJsamId() {
        return jsamId;
    }

    public void setJsamId(Integer jsamId) {
        this.jsamId = jsamId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getServerStartTimeoutSeconds() {
        return serverStartTimeoutSeconds;
    }

    public void setServerStartTimeoutSeconds(Integer serverStartTimeoutSeconds) {
        this.serverStartTimeoutSeconds = serverStartTimeoutSeconds;
    }

    public Integer getServerShutdownTimeoutSeconds() {
        return serverShutdownTimeoutSeconds;
    }

    public void setServerShutdownTimeoutSeconds(Integer serverShutdownTimeoutSeconds) {
        this.serverShutdownTimeoutSeconds = serverShutdownTimeoutSeconds;
    }

    public Integer getTransferThreadStartTimeoutSeconds() {
        return transferThreadStartTimeoutSeconds;
    }

    public void setTransferThreadStartTimeoutSeconds(Integer transferThreadStartTimeoutSeconds) {
        this.transferThreadStartTimeoutSeconds = transferThreadStartTimeoutSeconds;
    }

    public Integer getTransferThreadShutdownTimeoutSeconds() {
        return transferThreadShutdownTimeoutSeconds;
    }

    public void setTransferThreadShutdownTimeoutSeconds(Integer transferThreadShutdownTimeoutSeconds) {
        this.transferThreadShutdownTimeoutSeconds = transferThreadShutdownTimeoutSeconds;
    }

    public List<LpsConnectionSettings> getConnectionSettings() {
        return connectionSettings;
    }

    private LpsServerSettingsHelper getLpsServerSettingsHelper() {
        // The helper is looked up on the first CRUD call and then cached, so constructing an
        // instance does not look it up.
        if (lpsServerSettingsHelper == null) {
            lpsServerSettingsHelper = SpringBridge.beans().getLpsServerSettingsHelper();
        }
        return lpsServerSettingsHelper;
    }
}
