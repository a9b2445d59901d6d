/*
 * Holds security association settings as a DefaultData map with four keys: EncryptionAlgorithm,
 * IntegrityAlgorithm, DiffieHellmanGroup and LifeTimeInMinutes. setDefaults seeds each key from
 * the DEFAULT_ constants. The DefaultData constructor overlays any non-null source values on those
 * defaults, routing the lifetime through setLifeTimeInMinutes so it is stored as text. clean
 * returns a copy with default-valued keys removed, and appendXML writes the map through
 * DefaultData, first changing the lifetime to an Integer outside Always On.
 */
package com.pelreren.jss.mdm.ipcu.payloads.vpn;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

//Using barebones DefaultData for this implementation
public class SecurityAssociationParameters extends DefaultData {
	
	private static final long serialVersionUID = 232811966910852305L;
	public final static String DEFAULT_ENCRYPTION_ALGORITHM = "3DES";
	public final static String DEFAULT_INTEGRITY_ALGORITHM = "SHA1-96";
	public final static String DEFAULT_DIFFIE_HELLMAN_GROUP = "2";
	public final static String DEFAULT_LIFETIME_IN_MINUTES = "1440";
	
	public void setDefaults() {
		this.put("EncryptionAlgorithm", DEFAULT_ENCRYPTION_ALGORITHM);
		this.put("IntegrityAlgorithm", DEFAULT_INTEGRITY_ALGORITHM);
		this.put("DiffieHellmanGroup", DEFAULT_DIFFIE_HELLMAN_GROUP);
		this.put("LifeTimeInMinutes", DEFAULT_LIFETIME_IN_MINUTES);
	}
	
	public SecurityAssociationParameters() {
		setDefaults();
	}
	
	/**
	 * Parses the node into DefaultData and then follows the overlay rules of the DefaultData
	 * constructor.
	 */
	public SecurityAssociationParameters(Node n) {
		this(new DefaultData(n));
	}
	
	public SecurityAssociationParameters(DefaultData data) {
		this.setDefaults();
		
		if (data.get("EncryptionAlgorithm") != null) {
			this.put("EncryptionAlgorithm", data.get("EncryptionAlgorithm"));
		}
		
		if (data.get("IntegrityAlgorithm") != null) {
			this.put("IntegrityAlgorithm", data.get("IntegrityAlgorithm"));
		}
		
		if (data.get("DiffieHellmanGroup") != null) {
			this.put("DiffieHellmanGroup", data.get("DiffieHellmanGroup"));
		}
		
		if (data.get("LifeTimeInMinutes") != null) {
			this.setLifeTimeInMinutes(data.get("LifeTimeInMinutes"));
		}
	}
	
	public void appendXML(Document doc, Node parent, boolean isAlwaysOn, boolean excludeIfEmpty) {
		// After this runs the stored value is an Integer; getLifeTimeInMinutes and a second call
		// still read it through its text form.
		if (!isAlwaysOn) {
			// Outside of Always On, LifeTimeInMinutes is written as an integer instead of a string.
			if (this.get("LifeTimeInMinutes") != null) {
				this.put("LifeTimeInMinutes", Integer.valueOf(Integer.parseInt(this.get("LifeTimeInMinutes").toString())));
			}
		}
		
		// An empty map is skipped only when excludeIfEmpty is true; otherwise the parent writer
		// runs even with no keys.
		if (excludeIfEmpty) {
			if (this.keySet().isEmpty() == false) {
				super.appendXML(doc, parent);
			}
		} else {
			super.appendXML(doc, parent);
		}
	}
	
	/**
	 * Copies this map through the DefaultData constructor, then removes from the copy each key
	 * whose value equals its default. For example, EncryptionAlgorithm "3DES" is dropped while
	 * "AES-256" stays, and blank values are kept.
	 */
	public SecurityAssociationParameters clean() {
		SecurityAssociationParameters cleanClone = new SecurityAssociationParameters(this);
		
		for (String p : this.keySet()) {
			
			if ("EncryptionAlgorithm".equals(p)) {
				String ea = this.getEncryptionAlgorithm();
				
				if (StringUtils.isNotBlank(ea)) {
					if (DEFAULT_ENCRYPTION_ALGORITHM.equals(ea)) {
						cleanClone.remove("EncryptionAlgorithm");
					}
				}
			}
			
			if ("IntegrityAlgorithm".equals(p)) {
				String ia = this.getIntegrityAlgorithm();
				
				if (StringUtils.isNotBlank(ia)) {
					if (DEFAULT_INTEGRITY_ALGORITHM.equals(ia)) {
						cleanClone.remove("IntegrityAlgorithm");
					}
				}
			}
			
			if ("DiffieHellmanGroup".equals(p)) {
				String dh = this.getDiffieHellmanGroup();
				
				if (StringUtils.isNotBlank(dh)) {
					if (DEFAULT_DIFFIE_HELLMAN_GROUP.equals(dh)) {
						cleanClone.remove("DiffieHellmanGroup");
					}
				}
			}
			
			if ("LifeTimeInMinutes".equals(p)) {
				// The value is read as text, so a lifetime already turned into the Integer 1440 by
				// appendXML still matches "1440" and is removed.
				String ltim = this.getLifeTimeInMinutes();
				
				if (StringUtils.isNotBlank(ltim)) {
					if (DEFAULT_LIFETIME_IN_MINUTES.equals(ltim)) {
						cleanClone.remove("LifeTimeInMinutes");
					}
				}
			}
		}
		
		return cleanClone;
	}
	
	public String getEncryptionAlgorithm() {
		return (String) this.get("EncryptionAlgorithm");
	}
	
	public void setEncryptionAlgorithm(String EncryptionAlgorithm) {
		this.put("EncryptionAlgorithm", EncryptionAlgorithm);
	}
	
	public String getIntegrityAlgorithm() {
		return (String) this.get("IntegrityAlgorithm");
	}
	
	public void setIntegrityAlgorithm(String IntegrityAlgorithm) {
		this.put("IntegrityAlgorithm", IntegrityAlgorithm);
	}
	
	public String getDiffieHellmanGroup() {
		return (String) this.get("DiffieHellmanGroup");
	}
	
	public void setDiffieHellmanGroup(String DiffieHellmanGroup) {
		this.put("DiffieHellmanGroup", DiffieHellmanGroup);
	}
	
	/**
	 * Uses toString because the stored value may be a String or, after appendXML, an Integer.
	 */
	public String getLifeTimeInMinutes() {
		Object ltim = this.get("LifeTimeInMinutes");
		return ltim == null ? null : ltim.toString();
	}
	
	/**
	 * Accepts a Long, String or Integer and stores the result with String.valueOf. Long 90 becomes
	 * "90" and "45" stays "45", while a value that fails to parse or cast, such as "abc", leaves
	 * the fallback 1440.
	 */
	public void setLifeTimeInMinutes(Object LifeTimeInMinutes) {
		Integer lifeTime = 1440;
		
		try {
			if (LifeTimeInMinutes instanceof Long) {
				Long min = (Long) LifeTimeInMinutes;
				lifeTime = min.intValue();
			} else if (LifeTimeInMinutes instanceof String) {
				lifeTime = Integer.parseInt((String) LifeTimeInMinutes);
			} else {
				lifeTime = (Integer) LifeTimeInMinutes;
			}
		} catch (Exception e) {
		}
		
		this.put("LifeTimeInMinutes", String.valueOf(lifeTime));
	}
}
