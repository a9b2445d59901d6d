/*
 * Provides one process-wide keyed pool of LDAP directory contexts, where each key is a JNDI
 * environment table. LDAPPoolFactory creates and closes the contexts. The limits and eviction
 * timing come from an XML configuration file, read once when getInstance first builds the pool.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.directory.DirContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

public class LDAPPool extends GenericKeyedObjectPool<Hashtable<String, String>, DirContext> {

	private static final Logger jamfLog = Logger.getLogger(LDAPPool.class);

	private static final String LDAP_CONFIG_FILE = "LDAPPoolConfiguration.xml";

	private static LDAPPool pool;
	private static Lock lock = new ReentrantLock();

	/**
	 * Creates the single instance lazily under a lock, so concurrent first callers cannot build
	 * two pools. Every later call takes the same lock and returns the existing pool.
	 */
	public static LDAPPool getInstance() {
		lock.lock();
		try {
			if (pool == null) {
				pool = new LDAPPool();
			}
			return pool;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Each distinct environment table gets its own set of contexts. That set is capped per key by
	 * maxTotalPerKey and across all keys by maxTotal.
	 */
	private LDAPPool() {
		super(new LDAPPoolFactory());

		LDAPPoolConfiguration poolConfiguration = loadConfiguration();
		setMaxTotal(poolConfiguration.getMaxTotal());
		setMaxTotalPerKey(poolConfiguration.getMaxTotalPerKey());
		setMinEvictableIdleTimeMillis(poolConfiguration.getMinEvictableIdleTimeMillis());
		setTimeBetweenEvictionRunsMillis(poolConfiguration.getTimeBetweenEvictionRunsMillis());
		setMaxWaitMillis(poolConfiguration.getMaxWaitMillis());
	}

	private LDAPPoolConfiguration loadConfiguration() {
		LDAPPoolConfiguration poolConfig = new LDAPPoolConfiguration();
		// Any failure to locate, parse or map the file is logged, and the defaults of a fresh
		// configuration are returned, so the pool still starts.
		try {
			File configFile = ServerUtils.getConfigXMLFile(LDAP_CONFIG_FILE);
			JAXBContext context = JAXBContext.newInstance(LDAPPoolConfiguration.class);
			Unmarshaller unmarsh;
			unmarsh = context.createUnmarshaller();
			poolConfig = (LDAPPoolConfiguration) unmarsh.unmarshal(configFile);


		} catch (Exception e) {
			jamfLog.error("Error reading pool configuration from file", e);
		}
		return poolConfig;
	}

	/**
	 * Reads every value through the static instance, which is this same object once getInstance
	 * has run. Each value goes on its own line.
	 */
	public String getStats() {
		String stats = "**** LDAP Pool Statistics *****\n";
		stats += "maxTotalPerKey: " + pool.getMaxTotalPerKey() + "\n";
		stats += "maxTotal: " + pool.getMaxTotal() + "\n";
		stats += "blockWhenExhausted: " + pool.getBlockWhenExhausted() + "\n";
		stats += "minEvictableIdleTimeMillis: " + pool.getMinEvictableIdleTimeMillis() + "\n";
		stats += "timeBetweenEvictionRunsMillis: " + pool.getTimeBetweenEvictionRunsMillis() + "\n";
		stats += "maxWaitMillis: " + pool.getMaxWaitMillis() + "\n";
		stats += "activeCount: " + pool.getNumActive() + "\n";
		stats += "idleCount: " + pool.getNumIdle() + "\n";
		stats += "createdCount: " + pool.getCreatedCount() + "\n";
		stats += "borrowedCount: " + pool.getBorrowedCount() + "\n";
		stats += "destroyedCount: " + pool.getDestroyedCount() + "\n";
		stats += "meanBorrowWaitTimeMillis" + pool.getMeanBorrowWaitTimeMillis() + "\n";

		return stats;
	}
}
