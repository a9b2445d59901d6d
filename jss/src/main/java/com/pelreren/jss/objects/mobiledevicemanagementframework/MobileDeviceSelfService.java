/*
 * Holds the single stored set of mobile device Self Service settings, loads it from a database
 * row, and saves or reloads it through MobileDeviceSelfServiceHelper. It also builds the
 * configuration profile that installs the Self Service web clip on a given device. The nested enum
 * maps the install type between its display text, its database code and a fixed display order. The
 * setters for install type and the Install All button raise requiresResend only when the value
 * actually changes. The web clip icon is read once, when the class loads, and every generated
 * profile shares it.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.WebClip;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.ServerUtils;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * The MobileDeviceSelfService class contains settings common across the Self Service iOS app and Self Service web clip
 * 
 * This is currently only used for the singleton in the database
 */
public class MobileDeviceSelfService extends CRUDObject 
{
	/********************************************** Static methods/fields ***********************************************/
	
	private static final Logger jamfLog = Logger.getLogger(MobileDeviceSelfService.class);
	
	// attempt to load the self service web clip icon from disk, if that doesn't work fall back to the hardcoded string
    private static String ssIcon = getSelfServiceIcon();
    
	/*************************************** Nested enum -- SelfServiceType *****************************************/
	public static enum MobileDeviceSelfServiceType implements Comparable<MobileDeviceSelfServiceType>
	{
		 WebClip("Self Service web clip", 1),
		 SelfServiceApp("Self Service Mobile app", 2),
		 None("Neither (manual installation)", -1);

	    /**
	     * Built from the enum constants, which Java creates before these static fields run. Keys
	     * are the display strings, so fromValue returns null for any text that is not an exact
	     * match for one of the three.
	     */
	    private static final Map<String,MobileDeviceSelfServiceType> lookup = getLookupMap();
	    private static final Map<Integer,MobileDeviceSelfServiceType> dbLookup = getDBLookupMap();
	    /**
	     * Must stay declared after lookup. getSortedList reads lookup, and static fields
	     * initialize in source order, so moving this line above it would make class initialization
	     * fail with a NullPointerException.
	     */
	    private static final List<MobileDeviceSelfServiceType> sortedValues = getSortedList();
	    
	    /**
	     * Each display string must be distinct; a duplicate would silently overwrite an earlier
	     * constant in the map.
	     */
	    private static Map<String,MobileDeviceSelfServiceType> getLookupMap() 
	    {
	        Map<String,MobileDeviceSelfServiceType> tempLookup = new HashMap<String, MobileDeviceSelfServiceType>();
	        for (MobileDeviceSelfServiceType enumVal : EnumSet.allOf(MobileDeviceSelfServiceType.class))
	        {
	             tempLookup.put(enumVal.getValue(), enumVal);
	        }
	        return (tempLookup);
	    }

	    /**
	     * Keys are the database codes 1, 2 and -1, so each constant must keep a distinct code for
	     * the reverse mapping to work.
	     */
	    private static Map<Integer,MobileDeviceSelfServiceType> getDBLookupMap() 
	    {
	        Map<Integer,MobileDeviceSelfServiceType> tempLookup = new HashMap<Integer, MobileDeviceSelfServiceType>();
	        for (MobileDeviceSelfServiceType enumVal : EnumSet.allOf(MobileDeviceSelfServiceType.class))
	        {
	             tempLookup.put(enumVal.getDBValue(), enumVal);
	        }
	        return (tempLookup);
	    }
	    
	    private static List<MobileDeviceSelfServiceType> getSortedList()
	    {
	    	List<MobileDeviceSelfServiceType> values = new ArrayList<MobileDeviceSelfServiceType>();
	        
	        values.addAll(lookup.values());
	        // Enums sort by declaration order, so the result is WebClip, SelfServiceApp, None,
	        // whatever order the HashMap values were copied in.
	        Collections.sort(values);
	        
	        return (values);
	    }
	    
	    private String value;
	    private Integer dbValue;

	    MobileDeviceSelfServiceType(String stringValue, Integer dbVal) 
	    {
	        this.value = stringValue;
	        this.dbValue = dbVal;  // 1 = Web Clip, 2 = Self Service app, -1 = neither
	    }
	    
	    /**
	     * The returned key set comes straight from a HashMap and has no defined order; getTypes
	     * gives the stable order.
	     */
	    public static Set<String> getValues()
	    {
	        return lookup.keySet();
	    }
	    
	    public static Collection<MobileDeviceSelfServiceType> getTypes()
	    {
	        return sortedValues;
	    }
	    
	    public String getValue()
	    {
	        return value;
	    }
	    
	    public Integer getDBValue()
	    {
	    	return dbValue;
	    }

	    public static MobileDeviceSelfServiceType  fromValue(String value)
	    {
	        return lookup.get(value);
	    }
	    
	    /**
	     * Returns null for any code other than 1, 2 or -1, for example 0.
	     */
	    public static MobileDeviceSelfServiceType fromDBValue(Integer dbValue)
	    {
	    	return dbLookup.get(dbValue);
	    }
	}
	
	/********************************************** Instance methods/fields ***********************************************/
	
	private MobileDeviceSelfServiceType selfServiceType = MobileDeviceSelfServiceType.WebClip;			// self_service_install_type
	private boolean requireUsersToLogin = false;			// require_users_to_log_in
	private boolean showInstallAllButton = true;			// show_install_all_button
	private boolean promptToUpdateMDMProfile = false;		// prompt_users_to_update_mdm_profile
	private boolean allowExternalAppUpdates = false;		// allow_external_app_updates
	private boolean allowInternalAppUpdates = false;		// allow_internal_app_updates
	private MobileDeviceSelfServiceLoginLevel userLoginType = MobileDeviceSelfServiceLoginLevel.NotRequired;	// user_login_level	
	private boolean allowWebclipAccess = true;				// allow_webclip_access
	
	/*
	 *  Set when the install type or the install all button setting changes, meaning the web clip/SS app
	 *  needs to be re-sent to existing devices.
	 */
	private boolean requiresResend = false;
	
	
	// General method override/implementation
	
	@Override
	protected void init()
	{
		// The empty create and delete privileges match create and delete, which always return
		// false on this object.
		privilegeCreate = "";
		privilegeRead = "Read Mobile Device Self Service";
		privilegeUpdate = "Update Mobile Device Self Service";
		privilegeDelete = "";
		
		humanReadableName = "Mobile Device Self Service";
		humanReadableNamePlural = "Mobile Device Self Service";
	}
	
	/**
	 * Starts from the field defaults: web clip install, Install All button shown, web clip access
	 * allowed, and every other flag off.
	 */
	public MobileDeviceSelfService()
	{
		init();
	}
	
	public MobileDeviceSelfService(ResultSet rs) throws SQLException
	{
		init();
		
		// rs.getInt returns 0 for a SQL NULL, and fromDBValue(0) finds no match. A missing or
		// unknown code therefore leaves selfServiceType null, and then both isInstallWebClip and
		// isInstallSelfServiceApp return false.
		selfServiceType = MobileDeviceSelfServiceType.fromDBValue(rs.getInt("self_service_install_type"));
		// Each flag is true only when its column holds exactly 1; 0, NULL and any other number
		// read as false.
		requireUsersToLogin = rs.getInt("require_users_to_log_in") == 1;
		showInstallAllButton = rs.getInt("show_install_all_button") == 1;
		promptToUpdateMDMProfile = rs.getInt("prompt_users_to_update_mdm_profile") == 1;
		allowExternalAppUpdates = rs.getInt("allow_external_app_updates") == 1;
		allowInternalAppUpdates = rs.getInt("allow_internal_app_updates") == 1;
		userLoginType = MobileDeviceSelfServiceLoginLevel.getSelfServiceLoginLevelFromDBValue(
				rs.getInt("user_login_level"));
		allowWebclipAccess = rs.getInt("allow_webclip_access") == 1;
		
		// A loaded row describes the saved state, so the object starts with no pending resend.
		// Only a later call to setSelfServiceType or setShowInstallAllButton that changes a value
		// raises the flag.
		this.setRequiresResend(false);
	}
	
	//These should never be called on this object
	@Override
	public boolean create(Account user){
   		// Always reports failure, because the single stored row is never created or removed
   		// through this object; delete does the same.
   		return false;
   	}
	
	@Override
	public CRUDObject read(Account user)
	{
		// Ignores this instance's fields and returns a new object from the helper for ID 0, the
		// same ID getID reports. Callers must use the returned object.
		return new MobileDeviceSelfServiceHelper().read(0, user);
	}

	@Override
	public boolean update(Account user)
	{
		// Hands this whole object to the helper together with the acting account, so the current
		// field values are what gets written.
		return new MobileDeviceSelfServiceHelper().update(this,user);
	}
	
	//This should never be called on this object
	@Override
	public boolean delete(Account user){
   		return false;
   	}

	//This should never be called on this object
	@Override
	public int getID(){
   		return 0;
   	}
	
	@Override
	public int getObjectID() 
	{
		return ObjectConstants.TYPE_SELF_SERVICE_WEB_CLIP;
	}
	
	@Override
	public String getName()
	{
		// There is no name for this object, and setName ignores its argument to match.
		return (null);
	}
	
	//This should never be called on this object
	@Override
	public void setID(int objectID){
   		return;
   	}
	
	@Override
	public void setName(String name)
	{
		return;
	}
	
	/*
	 * Returns an integer representation of the login level
	 */
	public int getUserLoginLevel()
	{
		// Gives the integer form of userLoginType as MobileDeviceSelfServiceLoginLevel defines it,
		// the counterpart of the user_login_level column.
		return(this.userLoginType.getValue());
	}
	
	public void setUserLoginLevel(MobileDeviceSelfServiceLoginLevel loginLevel)
	{
		this.userLoginType = loginLevel;
	}
	
	public boolean isInstallWebClip()
	{
		return(MobileDeviceSelfServiceType.WebClip == this.selfServiceType);
	}
	
	public boolean isInstallSelfServiceApp()
	{
		return(MobileDeviceSelfServiceType.SelfServiceApp == this.selfServiceType);
	}
	
	public MobileDeviceSelfServiceType getSelfServiceType()
	{
		return(this.selfServiceType);
	}
	
	public void setSelfServiceType(MobileDeviceSelfServiceType type)
	{
		// Compares by identity, which is exact for enum constants. The flag is only ever raised
		// here, so switching to another type and back still leaves requiresResend true until
		// something clears it.
		if (type != this.selfServiceType)
			this.setRequiresResend(true);
		
		this.selfServiceType = type;
	}
	
	public boolean isRequireUsersToLogin()
	{
		// Queries the configured LDAP servers on every call. With none, the answer is false
		// whatever was stored, so the stored flag takes effect only once at least one server
		// exists; the field itself is left unchanged.
		if (LDAPServerHelper.getLDAPServers().size() == 0)
			return(false);
		else
			return(this.requireUsersToLogin);
	}

	public void setRequireUsersToLogin(boolean requireUsersToLogin)
	{
		this.requireUsersToLogin = requireUsersToLogin;
	}

	public boolean isShowInstallAllButton()
	{
		return(this.showInstallAllButton);
	}
	
	public void setShowInstallAllButton(boolean showInstallAllButton)
	{
		// Same rule as setSelfServiceType: only a real change raises requiresResend. The button
		// choice is built into the web clip URL in generateInstallationProfile, so a change alters
		// what devices should receive.
		if (showInstallAllButton != this.showInstallAllButton)
			this.setRequiresResend(true);
		this.showInstallAllButton = showInstallAllButton;
	}

	public boolean isPromptToUpdateMDMProfile()
	{
		return(this.promptToUpdateMDMProfile);
	}

	public void setPromptToUpdateMDMProfile(boolean promptToUpdateMDMProfile)
	{
		this.promptToUpdateMDMProfile = promptToUpdateMDMProfile;
	}

	public boolean isAllowExternalAppUpdates()
	{
		return allowExternalAppUpdates;
	}

	public void setAllowExternalAppUpdates(boolean allowExternalAppUpdates)
	{
		this.allowExternalAppUpdates = allowExternalAppUpdates;
	}

	public boolean isAllowInternalAppUpdates()
	{
		return allowInternalAppUpdates;
	}

	public void setAllowInternalAppUpdates(boolean allowInternalAppUpdates)
	{
		this.allowInternalAppUpdates = allowInternalAppUpdates;
	}

	public boolean isRequiresResend() 
	{
		return requiresResend;
	}

	/**
	 * The ResultSet constructor also calls this with false. Nothing else in this class clears the
	 * flag after a change.
	 */
	public void setRequiresResend(boolean requiresResend) 
	{
		this.requiresResend = requiresResend;
	}

	public boolean isAllowWebclipAccess()
	{
		return allowWebclipAccess;
	}

	public void setAllowWebclipAccess(boolean allowWebclipAccess)
	{
		this.allowWebclipAccess = allowWebclipAccess;
	}

	/**
	 * Returns a profile holding one managed web clip payload that points at this server's Self
	 * Service page for the given device. Any exception, including one from a null md or null build
	 * string, is logged and becomes a null return, so callers must check for null.
	 */
	public IOSConfigurationProfile generateInstallationProfile(MobileDevice md)
	{
		try
		{
			IOSConfigurationProfile profile = new IOSConfigurationProfile();
			Configuration config = profile.getPayloads();
			config.setPayloadDescription("Self Service Web Clip allows you to install internal and App Store apps.");
			config.setPayloadDisplayName("Self Service Web Clip");
			config.setPayloadIdentifier("com.pelreren.selfservicewebclip");
			config.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
			// The identifiers and UUIDs here and on the web clip are fixed values, so every
			// profile this method builds carries the same identity whatever the device.
			config.setPayloadUUID("00000000-0000-0000-A000-4A414D460001");
			config.setPayloadRemovalDisallowed(true);

            // Builds whose string starts with "11A" get a web clip that is not full screen; every
            // other build gets full screen.
            boolean shouldBeFullscreen = !md.getOperatingSystemBuild().startsWith("11A");
			
			WebClip wc = new WebClip();
			wc.setFullScreen(shouldBeFullscreen);
			// Passes the bytes of the Base64 text held in ssIcon, encoded with the platform
			// default charset, not decoded image bytes.
			wc.setIcon(ssIcon.getBytes());
			wc.setIsRemovable(false);
			wc.setLabel("Self Service");
			wc.setPayloadDescription("Configures Web Clip");
			wc.setPayloadDisplayName("Web Clip (Self Service)");
			wc.setPayloadIdentifier("com.pelreren.selfservice.WebClip");
			wc.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
			wc.setPayloadType("com.apple.webClip.managed");
			wc.setPayloadUUID("00000000-0000-0000-A000-4A414D460002");
			wc.setPayloadVersion(1);
			wc.setPrecomposed(true);
			// Example: with udid ABC and the Install All button shown, the URL ends in
			// /mdss/?udid=ABC&installAllButton; with the button hidden, it ends right after ABC.
			wc.setURL(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() 
          		  + "/mdss/?udid=" + md.getUdid() + ( this.isShowInstallAllButton() ? "&installAllButton" : ""));
			config.addPayload(wc);
			return(profile);
		}
		catch (Exception e)
		{
			// Only the exception's toString is logged, with no stack trace, before the method
			// returns null.
			jamfLog.error("Error creating Self Service Web Clip: " + e.toString());
			return(null);
		}
	}
	
	@Override
	public String getObjectDescription(boolean html)
	{
		// Lists the install type, the login requirement and the Install All button, then the three
		// update options after a section break. The login line shows the stored flag, not the
		// LDAP-dependent result of isRequireUsersToLogin, and userLoginType and allowWebclipAccess
		// are not listed.
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		
		description.addAttribute("Install type", selfServiceType.getValue(), false);
		description.addAttribute("Require users to log in", requireUsersToLogin);
		description.addAttribute("Display Install All button for in-house apps", showInstallAllButton);
		description.addSectionBreak();
		description.addAttribute("MDM profile updates", promptToUpdateMDMProfile);
		description.addAttribute("App Store app updates", allowExternalAppUpdates);
		description.addAttribute("In-house app updates", allowInternalAppUpdates);
		
		return description.toString();
	}
	
	/**
	 * Prefers the PNG resource from the web application context, Base64-encoded, and falls back to
	 * the built-in Base64 string when reading or encoding throws. It runs once at class load to
	 * fill ssIcon, so a file replaced later only shows up when this method is called directly.
	 */
	public static String getSelfServiceIcon()
	{
		/*
		 * Returns Self Service Base 64 encoded PNG icon.
		 */
		
		// first this is the old png icon
		String oldString = "iVBORw0KGgoAAAANSUhEUgAAADkAAAA5CAIAAAADehTSAAAO60lEQVRoBaVae4xex1Wf+77fY9+79q699tq73rUX49pNQhOnCbQOBBpCBK0qqIREBaLiIUFRQC2hKqlAEZQ/aqCVUKv0QVpBCgpteVQprVBx83BaJXHs2I438a4f8a736f3e983vzMyd736fv12vy9i638yZM+f8zplzzsy9tlYuV1jakiRBVzxVJ2FEVMMNOh0Y2uQIDnr+uM3UdU0JZUyDHE3LUkCSQ6KnuG9SJ+yh5aopOaojjQYHd4ri3GLHhKAMq5LWATSx8fkmaHCpFWSk2pOszKb4/ydowqpENKU2IWwKGi6Hr9FuDbqFQ2lsWroFT5vkDbH3md1XsjJ+uwk0BUSCCOHLJejMQm5C6mnucuJsa01+FXgbg5YxoOxrk9eU1eppqHQcR9OMKIrCMIzjUIAg9CKoOLpWZEJJm4ZWloxvbo5piTWDSYJqE9mqOrHNXIMtLpRe73FHi/a2nN6VxHoU4k8QJxH3N49fIGldyUcEmmtsB5rSiUG5T4E2xSbSIo6O3CIqF5GoSdBYmvbgTt2KZhefr3iLy9WLpm7nrN5ud7jLHsm7AwYrxFEShEEUhwmLaREAdm4Cz0azco0CrQVBIGgqTigOhVkCdHOC0xPmOu7l0otvr58yNJuvTWL8SSJN020zX7AHu52RLnu7Y/TGEUOEIE64QKlUlci2TkZPC6di0yArxao4iMAH9CDoYsCFWYZdCa+du/5teFcszD7hyIRwx/C8ZeYmBu7PazvqjargEVqlOEhO0Ul6cyhFtjG01VcpEz/YmARZTo1OA97BZuqJHsytvYBxunNg0sPEBxPQow8ezCEK8rqbM4b8RgMTYrl8SmFNEalwdQZ15sC5pQv4PFCJSXWEcxVo0OGrubXnq/6K2H0AGut9l2t1+WENxLK36IWlmGJUs3RnYuA9SQjcIeCnLiNUXD7Mgf8FSE4Re8cJCoBKRGGWKRbLRRv+kFTTMNcbVxdKZwXQOAmGCvuCpPbs+U8OFw/u6D4yWJxwjKIXVtcb14a7pl2trx5VoZhLFbikg3Gw53Ju6PsNn2dLClpt1k1AOIAsNZWbpck+dhYbPbsqdx8xZxn5ocLkf1z4k5J3reTNv7H8Hccs9uXGRrreMVI8hD4ip+AWQqRX5MWM0ktsFH4c2p/QNIydRdPzvDCirQCdnygcuDSK1qAJT6sQEcT2p4pucM+uPjdfOmPolPvY/cnBY+eWvvWja085RpdYBgPg7CgOYFjO7B0s7BvtvmNn1x297p6i0w+g9bonBDqOffKKv1INdvU5U4O2zYK6p8oRYVV6s4l4C6wK+0pt9tzit3XN1DUD1X6oMGWZ1rfOP2polggmxSlxJxHsiZMQz1+a/lR99djlpeVHjk7EYRig9Oj2C3O1EILiJGcZU9vcHUVNOFjJEXCzoHU1t3kHezrWd3d/bszSc+gPFsZPzP0t31MZjkFcjxJfuQE1wdRzcPDevvv29z9y4szcp5567vF/fP56yXPcXKmRNAKqMjDdD+NTb9deXfBj0827NkI525D6csg0yq2ttKI9hL/gDOMGbD1x6fhSbSbdfeyaNjnwwI3GlbX6ZT+qoHLxUElyZt8D448liXnuymJ33v7eK3OvXVz87YcOv/vw3t68uV4PgBW5h8Nzfj1Yq4Zw8M4uN/B9RBJNtLatxkB21dyN57557qOm7ord96LyO0d+7b17P4ZIXa1fnC+fvlp6ebF6DkXjwX1/Pj308PxK5SPHn/UCKl5IIwB5z+Hdv/nQkdDMzSzWEZs6R4W6hpvE9m5reshx9NATJYJiVyq/baz18MY/n/5w2VsQlSuMvf7cnl899KRtFLP2+BEq19uD+Um457svX/qzL32/rwjbZKt5wUBX7rfe9467D+2dWfbXqj4cLObCmNmmdmgkN5RLBFwVsluN11QLO3Hp727ULxuaAwpOVF3Tj41/LAsUotFsvYD8o+M5SQ7s6r//0K5qAxsrXZR3rHLd/+unTx5/+gfDjr9/uJD6DhHMPMR+QJceEanNkIUsheOWncvrLz1z9veRvjqDBCuM6/eMfuTe3b/XcaGSDJVQ8q8n3vjyd05Xaj5yU/HXvLC3YP/uw0cO7h87M1/HGY0G/qN78i7Fi8QmRBmPP/64WnnLjmsWJ4ce2l6YtM1iEFWH8lM/t+8TKGQdFwqvcKB00zw4Nnh0eseVpfLc9XXL4DnFmGXqN6qebRl3Tu++XgoQCIDX7Rjj/ZYEigzDYuFjZX1Hfe3Ey3/Feu5lPT8NehDXsNY2Cu08m47jOHn6++ef+u4ZlF+R6Ijdxz50dGTX6LW1BrCi6E4Muge2WUhBSBLwxPN24jVYYqWTbO4v2JXPsKhs6fnbBQrdKJfvv2+q4Nq4OGIIL/bknfGdA2tVcioanDiQN1iMM1e4FATZNsXamGXeZRIgWvV1FtWYnmcr/8Vm/ohVz6QTt/d76uLi0noNUYBlQRiNj/QWCoWaL+7jzDX1HhdHI3md/vIHMhh4N8Oa+AtJ9TWGv4lPcCqvyIMK5an+Jqu/dXsYU+5X31yMoliMkD6HJ7bVcN3nWRTHrCdnoGZhNvWmcC+B7pwWJCius7iKi2jiXdWiEsv/JKuex5DriJnZy7reyfu3/XhtdtE0pI+QWwf3bFuphjonoMQNFuh1Q8O4vUAlG/s1XGUx3Al7DLK5cYn589K2JGTOKHN23jZMxhbWqpcW1gERa3GvGe4rjI30VT1kFAnDidCfJ/elTgVm2n3RNsYarBBQarFmDbL6DHlaUJKAFaYZ6/C+xfk3e7wyc321gnyXwTo12j/c49w5mkOMemGSt/WiIyGlCFOgur5RDERJuIadILWwGDfUyukMOI0VD2+GaOM5B2+6jtXwQ9c2kUB3Tg6Dtzdn3DNWOHu9gdAQ7skKAFgx3ABrWOJe5Fh1h4IBfuW3bNyzmTXwY2M9dmT3joHC8Wd+9NrFpa6cjcQSOIDy0IiLu8smbYMYCFdwx+fLeBp5V1mwiuLIKXiri1jtwiZCN586sGvg7//w5z/0s4f2jvSODsl3CrFEnLEbLd/gnlV+KUFuAVwSagjNpW9QTdXVERVRkg4+woZ/ncrtltvVP/54sLhUvO/e7p+60zkwtdxIBvuUzFtL6RQDSSNBkRJeRKzoOWb2UVYhpWTNMuiLweK/UMXd8TtbjIfVf/r68le+iteF9Wf/e951zd6e8c9+ht1/360xphyd/Oq/nVROpaU3QZhquf2sMceuPUnHGDkyTYDEI7bBX2HbPkj5t3HzZ+dmHn5/VKngEwMKUlwuF4/evfdrX9bzt9iW9LpCv53iFf6jJuIVNx8/qZ5iZg8b/0s2+MvkXXGMgYVusRpb+Aor/5AvwelRE52WZxxffeyT4cqqhjdWtCAwenpHP/1ER6AAhRa3NpxzaJ1iwNmDd2ZWO59EOLfAAC8aCc4CY0nb9gHWdRebf5LVZ5khHKwxq5/l9gFD5fkXr/zBo+7B6eI9dxfedZd7YEovUDguff6L5e/9j97dLY6iqFYb/cSfOpO0BA3Isr9iyGniwXn4EdwpBvhScl79Ag5YPhLuxxEYae4uZm2nYF35Tz6lMXeMTX02Wq+8+cgHGm9cwFUKb9p6Pmfv3JG/44i7f2rpH75A/jbo7Igr1a5jPzP+1S+BjYbAimsi7gHkkXZwqRnSno2xciAsWGS1N5KonIYvBHpa8S5mj9C+X/sCw+Vr+wfZzo9eefTjq099Te/pERpJfIgvNT6ufXohL5CBYhTyE888rekG9buKerGIr0XMsvCZGQpTcM3fLPFWWIk3wEGQyMshDhZN675X1i8Eyfzn2dDRtX9fmf3wb0C3hg/zJsKmc4tL5dG/eaLnF9/nzbyFD4pkVZy4kxPJ4AC+bdEaufdtUcEnEtQePt1ZdpYaLie18wwHr9mndb+bb1lzun72XOV/f1B98aX66df9hQV8IEa+UyaJ6xNnxO53P/jA2OeON85fkMdTFJt9vebkhA+ggJFCaQGcOhuTW8YKfbhe1c8TyvxBITYVjlpMoIAgXF5pnD5TeeFk9eQPGxdmorU18GsOpb/R1bXv376OT0dRqQQakGmGgUT0UML492rltKxwWMDzin62ipWv59d0hvohV0mhZIYUaViWjs9VS8vAgSOqfuYMnF17+dXGzJu7Pv1E9y886L11USQZiyJnfG/U3+fXG9zv0q2pJCkwVUHkDbG2GCd3hcukF+hYgSOc6Z7hsomruHf2XFyrA5DuukZPN4po4nnB9UV716g3d5nSHS2KzIF+Y3xvleox4UATP0JaKhXCaUa4vMVDiiwnUxs5v5LFxSpW3hEj23HCi3Ph8rL0HKi4QmOv8RpQLMT1RoJ/R+G7r5um/RMHqvhnj/RfKxSgpluEARmwJs4DpVfQU+3t4FIDssibTrVQAcrlaBU3HrgtpjSnuwTcSO6ISqh6nILZOIaPsfH4xoaiIsQKz0kVKfC2ofw3I8nKN0MhVkBIfboRGdFie+SciYbrPvxUreG4jyrV2PMAiyPOnORRZA0MJHt2l0plXv2591LpbeCgkxRLpzHN8/2O4NqWKR7eyVohxQl+ej8i0Kj1ie55CRCXK3GtFmP3sRLvzbZtT+9fqzfS3G/B2gaOz0kgQKzVGw3JIVA0TeQm0VB6jsYCWGorWcybkKeexAZYhgHY+Bxk4mNqo5HA2aWytWOk4rr1SoX83ZQoJYmfFAjUcX3pU6vV6FNPc1UrOE7ns+lGpOKaUtTarA45DdHwJr54AbRl2YaOd6z19RJPMKyTQrMLlUbVUfCQD/L/kCgSSWjznJgjMwQGPk9DdG4mZqh8WvDQWlGw0u2g3wxvquRmgaQFemQdoK76QwNp6mbgOFuTN10iLGji4HCkVeIrQCo+Fc7xEpGjkB3VF7PEixffZs1SisUyoaCNqIZZ87ng1ElZcKmILKx2ozqDy4rnRhBWWV+bGFQvI5QblyoEA/HIP7yb6suwCAXNJ/E1oZMEkpESM1NclxSo+tQBVrC1kNqGYm+aQtFrKlXWd5DApRJdiU/7gqimVIfmN+Ehv3YE1zHguKCsJupniNTlQyKm/TYeNczytDBn8EgeYe3/AbSY1mujpxbKAAAAAElFTkSuQmCC";
		
		String outputString = null;
		try
		{
			// then check on disk
		
			InputStream is = ServerUtils.getContext().getResourceAsStream("/ui/images/iosselfservice/icons/SelfService-iPadRetina.png");
			byte[] newImage = EncodingUtils.base64Encode(is);
			// Turns the encoded bytes into text using the platform default charset.
			outputString = new String(newImage);
		}
		catch(Exception e)
		{ 	// don't worry about any error.
			// Any exception is only logged as a warning. outputString stays null, so the fallback
			// below applies.
			jamfLog.warn("Unable to get Self Service WebClip icon from the file system", e);
		}
		
		// if we didn't get the string, fall back
		// to the hardcoded value
		if(outputString == null)
		{
			// Reached when the resource could not be read or encoded, so the method always returns
			// a non-null string.
			outputString = oldString;
		}
		
		return(outputString);
	}
}
