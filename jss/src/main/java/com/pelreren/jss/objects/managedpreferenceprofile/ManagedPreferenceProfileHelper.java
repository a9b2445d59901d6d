/*
 * Stores managed preference profiles in a database table and keeps static caches of them, and
 * loads preference manifests from bundled files and from a table of uploaded manifests. create
 * inserts an empty row to get a generated id and then calls update to write every column. refresh
 * rereads all profile rows into new collections and swaps them in. The manifest caches load on
 * first lookup and are rebuilt after each upload, with an uploaded manifest replacing a bundled
 * one for the same domain. Manifest lookups return getCopy() results, while profile lookups return
 * the cached instances.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

/**
 * Goes with getDependsOn, which lists the profiles deployed against a given LDAP server.
 */
@DependsOn(LDAPServerHelper.class)
public class ManagedPreferenceProfileHelper extends CRUDHelper<ManagedPreferenceProfile>
{
	private static Logger jamfLog = Logger.getLogger(ManagedPreferenceProfileHelper.class);
	
	
	
	public ManagedPreferenceProfileHelper()
	{
		super(new ManagedPreferenceProfile());
	}
	

    @Override
	protected boolean create(ManagedPreferenceProfile profile) 
	{
    	PreparedStatement ps = null;   	
    	try 
    	{
    		// The empty-values insert only creates the row so the database assigns the id; update
    		// then fills display_name, description, setting and enabled.
    		String STATEMENT_INSERT = "INSERT INTO managed_preference_profiles () VALUES ()";    		
    		ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);    		
    		// The id has to be set before update runs, because update finds the row by
    		// managed_preference_profile_id.
    		profile.setID(DataSource.executeInsertAndReturnAutoID(ps));
			update(profile);
    	} 
    	catch (Exception e)
    	{
			jamfLog.error("Error inserting ManagedPreferenceProfile:", e);
			return false;
		}
    	finally
    	{
    		DataSource.closeStatement(ps);
    	}
    	
    	return true;
	}
    

    @Override
    protected ManagedPreferenceProfile read(int id) 
	{
    	ManagedPreferenceProfile profile = null;    	
    	PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
        {
        	String STATEMENT_SELECT_BY_ID = "SELECT * FROM managed_preference_profiles WHERE managed_preference_profile_id=?";
        	ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is used; with no row the method returns null.
            if (rs.next()) 
            {
            	profile = new ManagedPreferenceProfile(rs); 
            }
        }
        catch (Exception e)
        {
        	// Any exception is logged and null is returned, the same result as an id with no row.
        	jamfLog.error("Error reading ManagedPreferenceProfile:", e);
		}
        finally
        {
    		DataSource.closeResultSet(ps, rs);
        }
        
        return profile;
	}

    
    @Override
    protected boolean update(ManagedPreferenceProfile profile)
	{
    	PreparedStatement ps = null;
    	try 
    	{
    		String STATEMENT_UPDATE = "UPDATE managed_preference_profiles SET display_name=?, description=?, setting=?, enabled=? WHERE managed_preference_profile_id=?";   		
    		ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
    		ps.setString(1, profile.getName());
    		ps.setString(2, profile.getDescription());
    		// The setting column holds the profile's XML form as built by toXML(null).
    		ps.setString(3, profile.toXML(null));
    		// The boolean is stored as 1 or 0.
    		ps.setInt(4, profile.isEnabled()? 1: 0);
    		ps.setInt(5, profile.getID());
    		DataSource.execute(ps);
    	}
    	catch (Exception e)
    	{
    		jamfLog.error("Error updating ManagedPreferenceProfile:", e);
    		return false;
    	}
    	finally
    	{
    		DataSource.closeStatement(ps);
    	}
    	
    	return true;
	}

    
    @Override
    protected boolean delete(ManagedPreferenceProfile profile)
	{
    	PreparedStatement ps = null;
    	try 
    	{
    		String STATEMENT_UPDATE = "DELETE FROM managed_preference_profiles WHERE managed_preference_profile_id=?";    		
    		ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
    		ps.setInt(1, profile.getID());
    		DataSource.execute(ps);
    	}
    	catch (Exception e)
    	{
    		jamfLog.error(e.toString());
    		jamfLog.error("Error deleting ManagedPreferenceProfile:", e);
    		return false;
    	}
    	finally
    	{
    		DataSource.closeStatement(ps);
    	}
    	
    	return true;
	}
   
    
    /** 
	 *  Cache
	 */
	private static List<ManagedPreferenceProfile> profiles = null;
	/**
	 * The list and the two maps are null until the first refresh; names are keyed in lower case,
	 * so name lookups ignore case.
	 */
	private static Map<Integer, ManagedPreferenceProfile> profilesByID = null;
	private static Map<String, ManagedPreferenceProfile> profilesByName = null;
	
	
	@Override	
	public void refresh()
	{
		// New collections are filled first, so readers see the old set until the swap near the
		// end.
		List<ManagedPreferenceProfile> profilesTmp = new ArrayList<ManagedPreferenceProfile>();
		Map<Integer, ManagedPreferenceProfile> profilesByIDTmp = new HashMap<Integer, ManagedPreferenceProfile>();
		Map<String, ManagedPreferenceProfile> profilesByNameTmp = new HashMap<String, ManagedPreferenceProfile>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM managed_preference_profiles ORDER BY display_name";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			rs = DataSource.executeQuery(ps);

			while (rs.next()) 
			{				
				// A row that fails to build is logged and skipped, and the remaining rows still
				// load.
				try
				{
					ManagedPreferenceProfile profile = new ManagedPreferenceProfile(rs);	
					profilesTmp.add(profile);
					profilesByIDTmp.put(profile.getID(), profile);
					// When two names differ only in case, the row that comes later in display_name
					// order wins the map entry, while the list keeps both.
					profilesByNameTmp.put(profile.getName().toLowerCase(), profile);
				}
				catch (Exception e)
				{
					jamfLog.error("Error creating ManagedPreferenceProfile:", e);
				}
			}
		} 
		catch (Exception e) 
		{
			jamfLog.error("Error reading all ManagedPreferenceProfile:", e);
		}
		finally
		{
    		DataSource.closeResultSet(ps, rs);
		}
		
		// Scope is looked up on the new list before it is published.
		DeployableObject.lookupScope(profilesTmp);		
		// If the query fails part way, the caches take whatever rows were read, which may be none.
		profiles = profilesTmp;
		profilesByID = profilesByIDTmp;
		profilesByName = profilesByNameTmp;
		
		super.refresh();
	}
	
	
	public static void storeManifest(FileItem manifestFile, String domain)
	{
		PreparedStatement ps = null;
		try
		{
			// An update followed by an insert when nothing matched, so each domain keeps one
			// uploaded manifest row.
			String STATEMENT_INSERT = "UPDATE managed_preference_uploaded_manifests SET file_name=?, contents=? WHERE domain=?";
			
			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
			ps.setString(1, manifestFile.getName());
			ps.setBytes(2, manifestFile.get());
			ps.setString(3, domain);

			
			// A count of 0 means no row had this domain yet.
			int matches = DataSource.execute(ps);
			if (matches == 0)
			{
				// The first statement is closed here because ps is reused for the insert and the
				// finally block closes only the last one.
				DataSource.closeStatement(ps);
				STATEMENT_INSERT = "INSERT INTO managed_preference_uploaded_manifests (file_name, contents, domain) VALUES (?, ?, ?)";
				
				ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
				ps.setString(1, manifestFile.getName());
				ps.setBytes(2, manifestFile.get());
				ps.setString(3, domain);
				
				DataSource.execute(ps);
			}				
		}
		catch (Exception e)
		{
			jamfLog.error("Error inserting manifest:", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		// The manifest caches are rebuilt even when storing failed, since errors above are only
		// logged.
		refreshManifests();
	}
		
		
	/**
	 * These return the cached collections themselves, not copies, and return null before the first
	 * refresh.
	 */
	public synchronized static List<ManagedPreferenceProfile> getProfiles()
	{
		return profiles;
	}
	public synchronized static Map<Integer, ManagedPreferenceProfile> getProfilesByID()
	{
		return profilesByID;
	}
	public synchronized static Map<String, ManagedPreferenceProfile> getProfilesByName()
	{
		return profilesByName;
	}
	
	
	public static ManagedPreferenceProfile getManagedPreferenceProfileByID(int id)
	{
		// Needs refresh to have run, because getProfilesByID() is null until then.
		return getProfilesByID().get(id);
	}
	public static ManagedPreferenceProfile getManagedPreferenceProfileByID(String StringID)
	{
		// Text that does not parse, for example "abc", leaves id at -1, and the lookup then runs
		// with -1.
		int id = -1;
		try
		{
			id = Integer.parseInt(StringID);
		}
		catch (NumberFormatException ignore){}
		return getProfilesByID().get(id);
	}
	
	
	public static ManagedPreferenceProfile getManagedPreferenceProfileByName(String name)
	{
		// Lower-casing matches the keys built in refresh; a null name throws.
		return getProfilesByName().get(name.toLowerCase());
	}
	
	
	public static boolean nameExists(ManagedPreferenceProfile profile)
	{
		ManagedPreferenceProfile existing = getManagedPreferenceProfileByName(profile.getName());
		// True only when a different profile holds the same name ignoring case: renaming profile 5
		// to "Dock" while profile 5 is "dock" gives false, while profile 7 named "dock" gives
		// true.
		return (existing != null && existing.getID() != profile.getID());
	}	
	
	
	/**
	 * Orders domains by title, ignoring case.
	 */
	public static Comparator<ManagedPreferenceDomain> CompareManagedPreferenceDomainName = new Comparator<ManagedPreferenceDomain>() 
	{
	    public int compare(ManagedPreferenceDomain element1, ManagedPreferenceDomain element2) {
	        return element1.getTitle().compareToIgnoreCase(element2.getTitle());
	    }
    };
    
    
    public static List<ManagedPreferenceDomain> sortManagedPreferenceDomainsByName(List<ManagedPreferenceDomain> domains)
	{
    	// Sorts the given list in place and returns that same list.
    	Collections.sort(domains, CompareManagedPreferenceDomainName);    	
    	return domains;
	}    
    
	
	/**
	 * Orders settings by title, ignoring case.
	 */
	public static Comparator<ManagedPreferenceSetting> CompareManagedSettingDomainName = new Comparator<ManagedPreferenceSetting>() 
	{
	    public int compare(ManagedPreferenceSetting element1, ManagedPreferenceSetting element2) {
	        return element1.getTitle().compareToIgnoreCase(element2.getTitle());
	    }
    };
    
    
    public static List<ManagedPreferenceSetting> sortManagedPreferenceSettingsByName(List<ManagedPreferenceSetting> settings)
	{
    	Collections.sort(settings, CompareManagedSettingDomainName);    	
    	return settings;
	}    

	
	/**
	 * Null until refreshManifests first runs; a null allMCXManifests is what triggers loading.
	 */
	private static List<ManagedPreferenceDomain> allMCXManifests = null;
	private static Map<String, ManagedPreferenceDomain> allMCXManifestsByDomain = null;
	private static Map<String, ManagedPreferenceDomain> allMCXManifestsByTitle = null;
	
	
	public synchronized static ManagedPreferenceDomain getMCXManifestByDomain(String domain)
	{
		// Loading runs under the class lock, so concurrent first callers load only once.
		if (allMCXManifests == null)
		{
			refreshManifests();
		}
		
		if (allMCXManifestsByDomain.containsKey(domain))
			return allMCXManifestsByDomain.get(domain).getCopy();
		else
			return null;
	}
	
	
	public synchronized static ManagedPreferenceDomain getMCXManifestByTitle(String title)
	{
		if (allMCXManifests == null)
		{
			refreshManifests();
		}
		
		if (allMCXManifestsByTitle.containsKey(title))
			return allMCXManifestsByTitle.get(title).getCopy();
		else
			return null;
	}
	
	
	public synchronized static List<ManagedPreferenceDomain> getAllMCXManifests()
	{
		if (allMCXManifests == null)
		{
			refreshManifests();
		}
		
		// A new list of copies is built on each call.
		List<ManagedPreferenceDomain> copy = new ArrayList<ManagedPreferenceDomain>();
		for(ManagedPreferenceDomain domain: allMCXManifests)
		{
			copy.add(domain.getCopy());
		}
		
		return copy;
	}

	
	private static void refreshManifests()
	{
		List<ManagedPreferenceDomain> tempAllMCXManifests = new ArrayList<ManagedPreferenceDomain>();
		Map<String, ManagedPreferenceDomain> tempAllMCXManifestsByDomain = new HashMap<String, ManagedPreferenceDomain>();
		Map<String, ManagedPreferenceDomain> tempAllMCXManifestsByTitle = new HashMap<String, ManagedPreferenceDomain>();

		// Bundled manifests come from this directory; only file names ending in ".manifest" are
		// read.
		File manifestsDirectory = new File(ServerUtils.getPathOfFile("WEB-INF/xml/manifests"));
		File[] manifests = manifestsDirectory.listFiles();

		for (File manifest: manifests)
		{
			if (manifest.getName().endsWith(".manifest"))
			{
				ManagedPreferenceDomain domain = new ManagedPreferenceDomain(manifest);
				
				tempAllMCXManifests.add(domain);
				tempAllMCXManifestsByDomain.put(domain.getDomain(), domain);
				// Manifests that share a title keep only the last one read in the title map.
				tempAllMCXManifestsByTitle.put(domain.getTitle(), domain);
			}
		}
		
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		try 
		{ 
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM managed_preference_uploaded_manifests"; 
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			rs = DataSource.executeQuery(ps);

			while (rs.next()) 
			{	
				// Uploaded manifests are parsed from the stored bytes and always get the same
				// image.
				ManagedPreferenceDomain domain = new ManagedPreferenceDomain(rs.getBytes("contents"));
				jamfLog.debug("Read domain "+domain.getDomain()+" from DB");
				domain.setImage("com.apple.ManagedClient.preferences.png");
				
				// An uploaded manifest replaces a bundled one for the same domain
				if (tempAllMCXManifestsByDomain.containsKey(domain.getDomain()))
				{
					// The bundled entry is removed from the list, and the puts below overwrite the
					// map entries for that domain.
					tempAllMCXManifests.remove(tempAllMCXManifestsByDomain.get(domain.getDomain()));
				}
				
				tempAllMCXManifests.add(domain);
				tempAllMCXManifestsByDomain.put(domain.getDomain(), domain);
				tempAllMCXManifestsByTitle.put(domain.getTitle(), domain);
			}
			
    		// Closed here and again in finally.
    		DataSource.closeResultSet(ps, rs);
		} 
		catch (Exception e) 
		{
			jamfLog.error("Error reading stored manifests :", e);
		}
		finally
		{
    		DataSource.closeResultSet(ps, rs);
		}

		// The maps are assigned before the list, because the getters test only the list for null;
		// once it is set, both maps are already there.
		allMCXManifestsByTitle = tempAllMCXManifestsByTitle;
		allMCXManifestsByDomain = tempAllMCXManifestsByDomain;
		allMCXManifests = tempAllMCXManifests;
	}
	
	
	@Override
	public List<ManagedPreferenceProfile> getDependsOn(CRUDObject dependency) 
	{
		List<ManagedPreferenceProfile> profiles = new ArrayList<ManagedPreferenceProfile>();
		
		// Only LDAPServer dependencies are checked; any other type yields an empty list.
		if (dependency instanceof LDAPServer)
			profiles.addAll(getManagedPreferenceProfilesByLDAPServer(dependency.getID()));
		
		return profiles;
	}


	private static List<ManagedPreferenceProfile> getManagedPreferenceProfilesByLDAPServer(int serverID)
	{
		List<ManagedPreferenceProfile> proviles = new ArrayList<ManagedPreferenceProfile>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try 
		{
			// A join against the profile's deployment table; a profile appears once for each
			// deployment row that targets the server, so it can appear more than once.
			String sql = new StringBuilder().append("SELECT a.* FROM managed_preference_profiles a ")
					.append(" JOIN ").append((new ManagedPreferenceProfile()).getDeploymentTable()).append(" b on a.managed_preference_profile_id = b.managed_preference_profile_id ")
					.append(" WHERE b.target_ldap_server_id = ?").toString();
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, serverID);
			rs = DataSource.executeQuery(ps);

			while (rs.next()) 
			{
				proviles.add(new ManagedPreferenceProfile(rs)); 
			}
		}
		catch (Exception e)
		{
			// On error the exception is logged and the rows read so far are returned.
			jamfLog.error(e, e);
		}
		finally
		{
    		DataSource.closeResultSet(ps, rs);
		}

		return proviles;
	}


	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() 
	{
		List<FreqWrapper> list = new ArrayList<FreqWrapper>();
		// Reads the cached profile list, so refresh must have run first.
		List<ManagedPreferenceProfile> configs = getProfiles();

		Map<String, Integer> payloadCounts = new HashMap<String, Integer>();
		// Each domain counts once per time it appears in a profile's getDomains(); with profiles
		// A{x, y} and B{x}, x counts 2 and y counts 1.
		for (ManagedPreferenceProfile mcx : configs)
		{
			for (String d : mcx.getDomains())
			{
				if (payloadCounts.containsKey(d))
				{
					int old = payloadCounts.get(d);
					old++;
					payloadCounts.put(d, old);
				}
				else
					payloadCounts.put(d, 1);
			}
		}
		
		// The first entry, with an empty key, holds the total profile count, which is 2 in the
		// example above.
		list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(),  "", configs.size()));
		
		// The per-domain entries follow HashMap iteration order, which is not sorted.
		for(Map.Entry<String, Integer> entry : payloadCounts.entrySet())
		{
			list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(),  entry.getKey(), entry.getValue()));
		}
		
		return list;
	}
}
