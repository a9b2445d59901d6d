/*
 * Migration step that finds unsigned iOS configuration profiles whose restrictions payload
 * disallows app installation, then sets allow_installing_apps to 0 for those profile ids in one
 * UPDATE. Profiles are loaded through the helper, scanned payload by payload, and their ids
 * collected; the UPDATE runs only when at least one id was found. A failure on one profile is
 * logged and makes the result false, but the scan continues with the rest.
 */
package com.pelreren.jss.database.schema.changeactions._9_5;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateAllowApps extends DatabaseChangeAction{
	private static final Logger jamfLog = Logger.getLogger(MigrateAllowApps.class);
	
	@Override
	public boolean process(){
		boolean success = true;
		ArrayList<Integer> idsToRestrictAppStore = new ArrayList<Integer>();
		final List<IOSConfigurationProfile> profiles = IOSConfigurationProfileHelper.getProfiles(false);
		for(final IOSConfigurationProfile profile: profiles){
			try{
				// Signed profiles are never inspected, so their ids are never collected.
				if(!profile.isSigned()){
					for(final Payload p: profile.getPayloads()){
						if(p.getPayloadType().equalsIgnoreCase("com.apple.applicationaccess")){
							//Profiles whose restrictions disallow app installation get the app store restricted
							Restrictions r = (Restrictions) p;
							if(!r.isAllowAppInstallation()){
								idsToRestrictAppStore.add(profile.getID());
								// One disallowing restrictions payload is enough; the break ends
								// the payload scan, so each profile id is added at most once.
								break;
							}
						}
					}
				}
			}catch(Exception e){
				success = false;
				jamfLog.error("Unable to determine app store status of profile "+profile.getName(), e);
			}
		}
		
		// Skipping the empty case means generateInClause is never called with an empty list and no
		// UPDATE is sent.
		if(!idsToRestrictAppStore.isEmpty()){
			PreparedStatement ps = null;
			try{
			// The generated IN clause is appended to the SQL text rather than bound as parameters;
			// with ids 4 and 9, only those two profile rows are changed.
			ps = DataSource.prepareStatementForExecute("UPDATE mobile_device_configuration_profiles SET allow_installing_apps = 0 WHERE mobile_device_configuration_profile_id IN "+SQLUtils.generateInClause(idsToRestrictAppStore));
			DataSource.execute(ps);
			}catch(Throwable t){
				jamfLog.error(t,t);
				success = false;
			}finally{
				DataSource.closeStatement(ps);
			}
		}
		return success;
	}
}
