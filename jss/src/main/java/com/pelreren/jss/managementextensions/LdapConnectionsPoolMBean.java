/*
 * Exposes statistics of the LDAP connection pool to JMX. Each getter looks up the LDAPPool
 * singleton on every call and returns its current value, so readings are live rather than cached.
 * Nothing here changes the pool.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.ConnectionsPoolMBean;
import com.pelreren.jss.objects.system.ldap.LDAPPool;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class LdapConnectionsPoolMBean extends StandardMBean implements ConnectionsPoolMBean {

    protected LdapConnectionsPoolMBean() throws NotCompliantMBeanException {
        // StandardMBean publishes only the ConnectionsPoolMBean methods as attributes, and throws
        // NotCompliantMBeanException if this class does not implement that interface.
        super(ConnectionsPoolMBean.class);
    }

    @Override
    public int getActiveCount() {
        return LDAPPool.getInstance().getNumActive();
    }

    @Override
    public int getIdleCount() {
        return LDAPPool.getInstance().getNumIdle();
    }

    @Override
    public long getCreatedCount() {
        return LDAPPool.getInstance().getCreatedCount();
    }

    @Override
    public long getBorrowedCount() {
        return LDAPPool.getInstance().getBorrowedCount();
    }

    @Override
    public long getDestroyedCount() {
        return LDAPPool.getInstance().getDestroyedCount();
    }

    @Override
    public int getMaxSize() {
        return LDAPPool.getInstance().getMaxTotal();
    }

    @Override
    public int getMaxSizePerKey() {
        return LDAPPool.getInstance().getMaxTotalPerKey();
    }

}
