package com.pelreren.jss.patch.security;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * Class to store previously used Java security CRLs during use.
 */
public class CRLCache {
	
	/**
	 * Keyed by the URL string exactly as given, so two spellings of the same URL are cached as
	 * separate entries.
	 */
	private HashMap<String,X509CRLObject> urlsToCRLS; 
		
	private CRLCache() {
		urlsToCRLS = Maps.newHashMap();
	}
	
	/**
	 * Implements lazy loading of singleton
	 */
	private static class LazyHolder {
	    /**
	     * Built the first time getInstance runs; JVM class initialization ensures a single
	     * instance.
	     */
	    private static final CRLCache INSTANCE = new CRLCache();
	}
	 
	public static CRLCache getInstance() {
	    return LazyHolder.INSTANCE;
	}	
	
	/**
	 * Returns a CRL associated with a specific URL.  Will return null if the
	 * CRL does not exist or if the CRL has expired. 
	 * 
	 * @param crlUrl CRL URL to retrieve cached CRL against
	 * @return X509CRLObject stored in the cache, null if not set or expired
	 */
	public X509CRLObject retrieveCachedCRL(String crlUrl) {
		
		X509CRLObject crlObject = urlsToCRLS.get(crlUrl);
		
		if (crlObject == null) {
			return null;
		} 
		
		Date nextUpdate = crlObject.getNextUpdate();
		if (nextUpdate.before(new Date()))
		{
			// Expired entries are dropped on lookup, so the caller downloads a fresh CRL and
			// caches it again.
			urlsToCRLS.remove(crlUrl);
			return null;
		} else {
			return crlObject;
		}
		
	}
	
	/**
	 * Adds a CRLObject to the cache based on its URI
	 * 
	 * @param crlUrl URI to store CRLObject for later retrieval 
	 * @param crlObject Valid CRLObject to add to the cache
	 */
	public void addToCache(String crlUrl, X509CRLObject crlObject) {
		// Replaces any CRL already stored for this URL.
		urlsToCRLS.put(crlUrl, crlObject);
	}

	/**
	 * Erases all CRL information from the cache
	 */
	public void flush() {
		urlsToCRLS.clear();
	}
}
