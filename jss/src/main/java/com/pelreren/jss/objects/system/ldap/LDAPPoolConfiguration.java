/*
 * JAXB maps the pool settings from the XML root element onto this bean through the annotated
 * getters and their matching setters. Any element missing from the file keeps the default set in
 * its field initializer.
 */
package com.pelreren.jss.objects.system.ldap;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LDAPPoolConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * In commons-pool a negative maxTotal means no overall limit, so by default only the per-key
	 * cap of 50 applies.
	 */
	private static final int DEFAULT_MAX_TOTAL = -1;
	private static final int DEFAULT_MAX_TOTAL_PER_KEY = 50;
	/**
	 * The defaults in milliseconds are 600000 (10 minutes) of idle time before eviction, 300000 (5
	 * minutes) between eviction runs, and 10000 (10 seconds) of waiting for a borrow.
	 */
	private static final long DEFAULT_EVICT_IDLE_MILLIS = TimeUnit.MINUTES.toMillis(10);
	private static final long DEFAULT_TIME_BETWEEN_EVICT_IN_MILLIS = TimeUnit.MINUTES.toMillis(5);
	private static final long DEFAULT_MAX_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(10);

	private int maxTotal = DEFAULT_MAX_TOTAL;
	private int maxTotalPerKey = DEFAULT_MAX_TOTAL_PER_KEY;
	private long minEvictableIdleTimeMillis = DEFAULT_EVICT_IDLE_MILLIS;
	private long timeBetweenEvictionRunsMillis = DEFAULT_TIME_BETWEEN_EVICT_IN_MILLIS;
	private long maxWaitMillis = DEFAULT_MAX_WAIT_MILLIS;

	public LDAPPoolConfiguration() {
	}

	@XmlElement
	public int getMaxTotalPerKey() {
		return maxTotalPerKey;
	}

	public void setMaxTotalPerKey(int maxTotalPerKey) {
		this.maxTotalPerKey = maxTotalPerKey;
	}

	@XmlElement
	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	@XmlElement
	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	@XmlElement
	public long getMaxWaitMillis() {
		return maxWaitMillis;
	}

	public void setMaxWaitMillis(long maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}

	@XmlElement
	public int getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}
}
