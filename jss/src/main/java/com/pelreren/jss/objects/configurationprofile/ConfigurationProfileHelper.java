/*
 * Shared logic for configuration profile helpers: subclasses name the profile and deployment
 * tables and the key column, and supply profile lists. getProfileContents builds its query from
 * those names to read a profile's stored setting bytes. Static validate rejects profiles whose
 * UUID or identifier is in the reserved lists. buildRootCAProfile assembles an iOS configuration
 * that carries the CA certificates as credential payloads. Three methods look up, save and delete
 * the SCEP challenge configurations attached to SCEP payloads.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.selfservice.SelfServiceObjectHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.utils.ArrayUtils;
import com.pelreren.jss.utils.PKIUtils;

import java.security.cert.CertificateEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class ConfigurationProfileHelper<T extends ConfigurationProfile> extends SelfServiceObjectHelper<T> {
	private final static Logger jamfLog = Logger.getLogger(ConfigurationProfileHelper.class);

    public ConfigurationProfileHelper(T object) {
        super(object);
    }

    public abstract String getDeploymentTable();

    public abstract String getProfileTable();

    public abstract String getProfileTableKey();

    public abstract List<T> getProfilesWithCategories(boolean withCategories);

    public static boolean validate(ConfigurationProfile profile) {
        return validate(profile.getPayloads().getPayloadUUID(), profile.getPayloads().getPayloadIdentifier());
    }

    /**
     * Returns false if either value appears in either reserved list; each value is checked against
     * both lists, so a reserved UUID placed in the identifier field is still rejected.
     */
    public static boolean validate(String payloadUuid, String payloadIdentifier) {
        return !(ArrayUtils.contains(MDMConstants.definedProfileUUIDs, payloadUuid) ||
                ArrayUtils.contains(MDMConstants.definedProfileIdentifiers, payloadIdentifier) ||
                ArrayUtils.contains(MDMConstants.definedProfileUUIDs, payloadIdentifier) ||
                ArrayUtils.contains(MDMConstants.definedProfileIdentifiers, payloadUuid));
    }

    /**
     * Returns an empty array if no row matches or if anything fails; only the first row is read. A
     * NULL column gives null, as with JDBC getBytes.
     */
    public byte[] getProfileContents(int profileID) {
        byte[] setting = new byte[0];
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Table and key names come from the subclass and are joined into the SQL; only the id
            // is bound as a parameter.
            String sql = "SELECT setting FROM " + getProfileTable() + " WHERE " + getProfileTableKey() + " = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, profileID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                setting = rs.getBytes("setting");
            }
        } catch (Exception e) {
            jamfLog.error("Profile contents could not be retrieved", e);
            setting = new byte[]{};
        } finally {
            // Runs on both the success path and the error path, so the statement and result set
            // are always closed.
            DataSource.closeResultSet(ps, rs);
        }

        return setting;
    }
    
	/**
	 * With null text the display name falls back to a fixed label and the description is empty;
	 * otherwise both come from the enrollment text.
	 */
	public static Configuration buildRootCAProfile(EnrollmentProcessText text) throws PKIException, CertificateEncodingException, ConfigurationProfileException {
		Configuration config = new Configuration(DeviceType.IOS);
		
		if(text == null) {
			config.setPayloadDisplayName("CA Certificate Payload");
			config.setPayloadDescription("");
		} else {
			config.setPayloadDisplayName(text.getCertificateProfileName());
			config.setPayloadDescription(text.getCertificateProfileDescription());
		}
		
		config.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
		// Removal is set to ALWAYS disallowed.
		config.setPayloadRemovalDisallowed(Configuration.PayloadRemovalDisallowedOptions.ALWAYS, null);
		// Adds one credentials payload for each CA certificate returned for iOS.
		for(Credentials creds: PKIUtils.getCACertificatesCredentials(DeviceType.IOS)) {
			config.addPayload(creds);
		}
		
		return config;
	}

	/**
	 * Only payloads whose type string is the SCEP type are cast to SCEP, and only those whose
	 * challenge equals $MSSCEPCHALLENGE, ignoring case, get a looked-up configuration; other
	 * payloads are left as they are.
	 */
	protected void fillMsScepConfigurations (ConfigurationProfile profile) {
		for(Payload p : profile.getPayloads().getPayloadContent()) {
			if(p.getPayloadType().equals("com.apple.security.scep")) {
				SCEP s = (SCEP) p;
				if (StringUtils.isNotBlank(s.getChallenge()) && s.getChallenge().equalsIgnoreCase("$MSSCEPCHALLENGE")) {
					s.setMsScepConfig(MicrosoftSCEPChallengeConfiguration.lookupForProfile(s));
				}
			}
		}
	}

	/**
	 * Stamps each attached configuration with the profile's current ID before saving it; payloads
	 * with no configuration are skipped.
	 */
	protected void saveMsScepConfigurations (ConfigurationProfile profile) {
		for(Payload p : profile.getPayloads().getPayloadContent()) {
			if(p.getPayloadType().equals("com.apple.security.scep")) {
				MicrosoftSCEPChallengeConfiguration msScepConfig = ((SCEP) p).getMsScepConfig();
				if (msScepConfig != null) {
					msScepConfig.setConfigurationProfileID(profile.getID());
					msScepConfig.save();
				}
			}
		}
	}

	/**
	 * Deletes only the configurations attached to the profile's SCEP payloads.
	 */
	protected void deleteMsScepConfigurations (ConfigurationProfile profile) {
		for(Payload p : profile.getPayloads().getPayloadContent()) {
			if(p.getPayloadType().equals("com.apple.security.scep")) {
				MicrosoftSCEPChallengeConfiguration msScepConfig = ((SCEP) p).getMsScepConfig();
				if (msScepConfig != null) {
					msScepConfig.delete();
				}
			}
		}
	}

}
