/*
 * Models a home-sync payload of type com.apple.homeSync. It holds sync flags, a sync period, eight
 * per-event sync settings and four lists: excluded items, excluded preference items, synced
 * folders and synced preference folders. Both constructors call setDefaults, which creates empty
 * lists and sets default values; setListDefaults can then seed the lists with a fixed starting
 * set. Each add method skips an entry whose text equals a stored non-blank one, ignoring case. The
 * set...(Node) loaders append to the current lists rather than replacing them. appendXML writes
 * each field as a named child of the parent node, and fromXML hands parsing to the Payload base.
 */
package com.pelreren.jss.mdm.ipcu.payloads.mobility;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HomeSync extends Payload {

	/**
	 * Payload type identifier, passed to the base constructor by both constructors.
	 */
	public static final String	PayloadType					= "com.apple.homeSync";

	private boolean				periodSyncOn;
	private boolean				replaceUserPrefSyncList;
	private boolean				replaceUserSyncList;
	/**
	 * These eight per-event strings are set to "sync" by setDefaults and are written out unchanged
	 * by appendXML.
	 */
	private String				syncBackgroundSetAtLogin;
	private String				syncBackgroundSetAtLogout;
	private String				syncBackgroundSetAtSyncNow;
	private String				syncBackgroundSetInBackground;
	/**
	 * Sync period in seconds, defaulting to 300; the long overload of the setter narrows into this
	 * int.
	 */
	private int					syncPeriodSeconds;
	private String				syncPreferencesAtLogin;
	private String				syncPreferencesAtLogout;
	private String				syncPreferencesAtSyncNow;
	private String				syncPreferencesInBackground;
	/**
	 * Folder lists hold DefaultData entries, each carrying one "path" key; the getters turn them
	 * into plain string lists.
	 */
	private List<DefaultData>	syncedFolders_Managed;
	private List<DefaultData>	syncedPrefFolders_Managed;
	/**
	 * Exclusion lists hold comparison/value pairs; the add methods filter out entries whose value
	 * is already present.
	 */
	private List<HomeSyncComparison> excludedItems;
	private List<HomeSyncComparison> excludedPrefItems;

	/**
	 * Every constant has the same value "sync", so the constants differ only in their readable
	 * names.
	 */
	public enum SyncPreferenceTime {
		LOGIN( "sync", "at login" ), LOGOUT( "sync", "at logout" ), BACKGROUND( "sync", "in background" ), MANUALLY( "sync", "manually" );

		private String	value;
		private String	name;

		private SyncPreferenceTime(String value, String readableName) {
			this.value = value;
			this.name = readableName;
		}

		public String toValue() {
			return this.value;
		}

		public String toString() {
			return this.name;
		}

		/**
		 * Overloads rather than overrides Object.equals, so Java picks it only when the argument's
		 * static type is SyncPreferenceTime; it compares readable names.
		 */
		public boolean equals(SyncPreferenceTime e) {
			return this.name.equals( e.name );
		}
	}

	/**
	 * setDefaults runs after the base constructor, so the lists exist before any add call.
	 */
	public HomeSync() {
		super( HomeSync.PayloadType, "Home Sync", "" );
		this.setDefaults();
	}

	public HomeSync(String description) {
		super( HomeSync.PayloadType, "Home Sync", description );
		this.setDefaults();
	}

	@Override
	public void setDefaults() {
		// Runs before the explicit assignments below, so every field assigned there ends with its
		// listed default.
		PayloadTypes.initializeStrings( this );
		// Fresh lists replace any existing ones, so calling setDefaults again discards all stored
		// entries.
		this.excludedItems = new ArrayList<HomeSyncComparison>();
		this.excludedPrefItems = new ArrayList<HomeSyncComparison>();
		this.syncedFolders_Managed = new ArrayList<DefaultData>();
		this.syncedPrefFolders_Managed = new ArrayList<DefaultData>();
		this.periodSyncOn = false;
		this.replaceUserPrefSyncList = true;
		this.replaceUserSyncList = true;
		this.syncBackgroundSetAtLogin = "sync";
		this.syncBackgroundSetAtLogout = "sync";
		this.syncBackgroundSetAtSyncNow = "sync";
		this.syncBackgroundSetInBackground = "sync";
		// 300 seconds, which is five minutes.
		this.syncPeriodSeconds = 300;
		this.syncPreferencesAtLogin = "sync";
		this.syncPreferencesAtLogout = "sync";
		this.syncPreferencesAtSyncNow = "sync";
		this.syncPreferencesInBackground = "sync";
	}

	/**
	 * Needs the lists that setDefaults creates. Because it adds through the add methods, an entry
	 * already present (ignoring case) is not added twice if this is called again.
	 */
	public void setListDefaults() {
		this.addExcludedItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/.SymAVQSFile" ) );
		this.addExcludedItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Documents/Microsoft User Data" ) );
		this.addExcludedItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library" ) );
		this.addExcludedItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/NAVMac800QSFile" ) );

		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/.SymAVQSFile" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Documents/Microsoft User Data/Entourage Temp" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Application Support/SyncServices" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Application Support/MobileSync" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Caches" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Calendars/Calendar Cache" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Logs" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Mail/AvailableFeeds" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Mail/Envelope Index" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Preferences/Macromedia/Flash Player" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Printers" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/PubSub/Database" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/PubSub/Downloads" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/PubSub/Feeds" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Safari/Icons.db" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/Safari/HistoryIndex.sk" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.FULLPATH, "~/Library/iTunes/iPhone Software Updates" ) );
		// These four entries match names by prefix with STARTSWITH instead of matching a full
		// path.
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.STARTSWITH, "IMAP-" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.STARTSWITH, "Exchange-" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.STARTSWITH, "EWS-" ) );
		this.addExcludedPrefItem( new HomeSyncComparison( HomeSyncComparison.HomeSyncComparitor.STARTSWITH, "Mac-" ) );

		// The whole home folder goes in the synced list; the preference list gets ~/Library and
		// one subfolder of ~/Documents.
		this.addSyncedFolder_Managed( "~" );
		
		this.addSyncedPrefFolder_Managed( "~/Library" );
		this.addSyncedPrefFolder_Managed( "~/Documents/Microsoft User Data" );
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		// Base payload fields go first, then one child per field in the fixed order below.
		super.appendXMLParent( doc, parent );

		// The trailing flag is true for the strings and lists and false for the booleans and the
		// int.
		XMLFormatUtility.appendValue( this.excludedItems, "excludedItems", doc, parent, true );
		XMLFormatUtility.appendValue( this.excludedPrefItems, "excludedPrefItems", doc, parent, true );
		XMLFormatUtility.appendValue( this.periodSyncOn, "periodSyncOn", doc, parent, false );
		XMLFormatUtility.appendValue( this.replaceUserPrefSyncList, "replaceUserPrefSyncList", doc, parent, false );
		XMLFormatUtility.appendValue( this.replaceUserSyncList, "replaceUserSyncList", doc, parent, false );
		XMLFormatUtility.appendValue( this.syncBackgroundSetAtLogin, "syncBackgroundSetAtLogin", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncBackgroundSetAtLogout, "syncBackgroundSetAtLogout", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncBackgroundSetAtSyncNow, "syncBackgroundSetAtSyncNow", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncBackgroundSetInBackground, "syncBackgroundSetInBackground", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncPeriodSeconds, "syncPeriodSeconds", doc, parent, false );
		XMLFormatUtility.appendValue( this.syncPreferencesAtLogin, "syncPreferencesAtLogin", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncPreferencesAtLogout, "syncPreferencesAtLogout", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncPreferencesAtSyncNow, "syncPreferencesAtSyncNow", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncPreferencesInBackground, "syncPreferencesInBackground", doc, parent, true );
		// The element names end in "-managed" with a hyphen, while the field names use an
		// underscore.
		XMLFormatUtility.appendValue( this.syncedFolders_Managed, "syncedFolders-managed", doc, parent, true );
		XMLFormatUtility.appendValue( this.syncedPrefFolders_Managed, "syncedPrefFolders-managed", doc, parent, true );
	}

	@Override
	public void fromXML(Node parent) {
		// Parsing is handed to the base class, with this instance as the target.
		super.fromXML( parent, this );
	}

	public boolean isPeriodSyncOn() {
		return this.periodSyncOn;
	}

	public void setPeriodSyncOn(boolean periodSyncOn) {
		this.periodSyncOn = periodSyncOn;
	}

	public boolean isReplaceUserPrefSyncList() {
		return this.replaceUserPrefSyncList;
	}

	public void setReplaceUserPrefSyncList(boolean replaceUserPrefSyncList) {
		this.replaceUserPrefSyncList = replaceUserPrefSyncList;
	}

	public boolean isReplaceUserSyncList() {
		return this.replaceUserSyncList;
	}

	public void setReplaceUserSyncList(boolean replaceUserSyncList) {
		this.replaceUserSyncList = replaceUserSyncList;
	}

	public String getSyncBackgroundSetAtLogin() {
		return this.syncBackgroundSetAtLogin;
	}

	public void setSyncBackgroundSetAtLogin(String syncBackgroundSetAtLogin) {
		this.syncBackgroundSetAtLogin = syncBackgroundSetAtLogin;
	}

	public String getSyncBackgroundSetAtLogout() {
		return this.syncBackgroundSetAtLogout;
	}

	public void setSyncBackgroundSetAtLogout(String syncBackgroundSetAtLogout) {
		this.syncBackgroundSetAtLogout = syncBackgroundSetAtLogout;
	}

	public String getSyncBackgroundSetAtSyncNow() {
		return this.syncBackgroundSetAtSyncNow;
	}

	public void setSyncBackgroundSetAtSyncNow(String syncBackgroundSetAtSyncNow) {
		this.syncBackgroundSetAtSyncNow = syncBackgroundSetAtSyncNow;
	}

	public String getSyncBackgroundSetInBackground() {
		return this.syncBackgroundSetInBackground;
	}

	public void setSyncBackgroundSetInBackground(String syncBackgroundSetInBackground) {
		this.syncBackgroundSetInBackground = syncBackgroundSetInBackground;
	}

	public int getSyncPeriodSeconds() {
		return this.syncPeriodSeconds;
	}

	public void setSyncPeriodSeconds(int syncPeriodSeconds) {
		this.syncPeriodSeconds = syncPeriodSeconds;
	}
	
	/**
	 * The narrowing cast keeps the low 32 bits: 300L stays 300, and 4294967596L also becomes 300.
	 */
	public void setSyncPeriodSeconds(long syncPeriodSeconds) {
		this.syncPeriodSeconds = (int) syncPeriodSeconds;
	}
	
	public String getSyncPreferencesAtLogin() {
		return this.syncPreferencesAtLogin;
	}

	public void setSyncPreferencesAtLogin(String syncPreferencesAtLogin) {
		this.syncPreferencesAtLogin = syncPreferencesAtLogin;
	}

	public String getSyncPreferencesAtLogout() {
		return this.syncPreferencesAtLogout;
	}

	public void setSyncPreferencesAtLogout(String syncPreferencesAtLogout) {
		this.syncPreferencesAtLogout = syncPreferencesAtLogout;
	}

	public String getSyncPreferencesAtSyncNow() {
		return this.syncPreferencesAtSyncNow;
	}

	public void setSyncPreferencesAtSyncNow(String syncPreferencesAtSyncNow) {
		this.syncPreferencesAtSyncNow = syncPreferencesAtSyncNow;
	}

	public String getSyncPreferencesInBackground() {
		return this.syncPreferencesInBackground;
	}

	public void setSyncPreferencesInBackground(String syncPreferencesInBackground) {
		this.syncPreferencesInBackground = syncPreferencesInBackground;
	}

	/**
	 * Returns the live list, so changes made by the caller alter the payload directly.
	 */
	public List<HomeSyncComparison> getExcludedItems() {
		return this.excludedItems;
	}

	/**
	 * Appends rather than replaces. Each child node becomes a comparison, a child is skipped
	 * unless both its value and comparison are non-null, and the rest pass through
	 * addExcludedItem's duplicate check.
	 */
	public void setExcludedItems(Node node) {
		NodeList nl = node.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ ) {
			HomeSyncComparison data = new HomeSyncComparison( nl.item( i ) );
			if( data.isValid() ) {
				this.addExcludedItem( data );
			}
		}
	}

	/**
	 * Linear scan over the list on each add. A match needs both the stored and the new value to be
	 * non-blank and equal ignoring case; the comparison type is not checked. So "~/library" is
	 * skipped after "~/Library" even with a different comparator, and a blank or null value never
	 * matches and is always appended.
	 */
	public void addExcludedItem(HomeSyncComparison comparison) {
		boolean found = false;
		for( int i = 0; i < this.excludedItems.size(); i++ ) {
			HomeSyncComparison hsc = this.excludedItems.get( i );
			String path = (String) hsc.get( "value" );
			if( StringUtils.isNotBlank( path ) && StringUtils.isNotBlank( comparison.getValue() ) && path.equalsIgnoreCase( comparison.getValue() ) ) {
				found = true;
			}
		}
		if( !found ) this.excludedItems.add( comparison );
	}

	/**
	 * List.remove drops the first element equal to the argument by its equals method, not by
	 * matching the value string.
	 */
	public void removeExcludedItem(HomeSyncComparison comparison) {
		this.excludedItems.remove( comparison );
	}
	
	public List<HomeSyncComparison> getExcludedPrefItems() {
		return this.excludedPrefItems;
	}

	/**
	 * Same loading rules as setExcludedItems, applied to the preference exclusion list.
	 */
	public void setExcludedPrefItems(Node node) {
		NodeList nl = node.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ ) {
			HomeSyncComparison data = new HomeSyncComparison( nl.item( i ) );
			if( data.isValid() ) {
				this.addExcludedPrefItem( data );
			}
		}
	}

	/**
	 * Same duplicate rule as addExcludedItem, checked only against the preference exclusion list.
	 */
	public void addExcludedPrefItem(HomeSyncComparison comparison) {
		boolean found = false;
		for( int i = 0; i < this.excludedPrefItems.size(); i++ ) {
			HomeSyncComparison hsc = this.excludedPrefItems.get( i );
			String path = (String) hsc.get( "value" );
			if( StringUtils.isNotBlank( path ) && StringUtils.isNotBlank( comparison.getValue() ) && path.equalsIgnoreCase( comparison.getValue() ) ) {
				found = true;
			}
		}
		if( !found ) this.excludedPrefItems.add( comparison );
	}

	public void removeExcludedPrefItem(HomeSyncComparison comparison) {
		this.excludedPrefItems.remove( comparison );
	}

	/**
	 * Unsuffixed aliases: each delegates to the matching _Managed method, so both names act on the
	 * same list.
	 */
	public List<String> getSyncedFolders() {
		return this.getSyncedFolders_Managed();
	}

	public void setSyncedFolders(Node node) {
		this.setSyncedFolders_Managed( node );
	}

	public void addSyncedFolder(String path) {
		this.addSyncedFolder_Managed( path );
	}

	public void removeSyncedFolder(String path) {
		this.removeSyncedFolder_Managed( path );
	}
	
	public List<String> getSyncedPrefFolders() {
		return this.getSyncedPrefFolders_Managed();
	}

	public void setSyncedPrefFolders(Node node) {
		this.setSyncedPrefFolders_Managed( node );
	}

	public void addSyncedPrefFolder(String path) {
		this.addSyncedPrefFolder_Managed( path );
	}

	public void removeSyncedPrefFolder(String path) {
		this.removeSyncedPrefFolder_Managed( path );
	}

	/**
	 * Builds a new list on every call in insertion order, so editing the result does not change
	 * the payload.
	 */
	public List<String> getSyncedFolders_Managed() {
		List<String> outputsyncedFoldersManaged = new ArrayList<String>();
		for( DefaultData data : this.syncedFolders_Managed ) {
			outputsyncedFoldersManaged.add( (String) data.get( "path" ) );
		}
		return outputsyncedFoldersManaged;
	}

	/**
	 * Appends each child whose parsed data has a non-null "path", passing it through
	 * addSyncedFolder_Managed for the case-insensitive duplicate check.
	 */
	public void setSyncedFolders_Managed(Node node) {
		NodeList nl = node.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ ) {
			DefaultData data = new DefaultData( nl.item( i ) );
			if( data.get( "path" ) != null ) {
				this.addSyncedFolder_Managed( (String) data.get( "path" ) );
			}
		}
	}

	/**
	 * A new path is skipped when any stored non-blank path equals it ignoring case, e.g.
	 * "~/Library" after "~/library". A null path never matches and so is stored.
	 */
	public void addSyncedFolder_Managed(String path) {
		boolean found = false;
		for( int i = 0; i < this.syncedFolders_Managed.size(); i++ ) {
			DefaultData dd = this.syncedFolders_Managed.get( i );
			String ddPath = (String) dd.get( "path" );
			if( StringUtils.isNotBlank( ddPath ) && ddPath.equalsIgnoreCase( path ) ) {
				found = true;
			}
		}
		if( !found ) {
			DefaultData data = new DefaultData();
			data.put( "path", path );
			this.syncedFolders_Managed.add( data );
		}
	}

	/**
	 * Both the stored path and the argument are lowercased before comparing; only the first
	 * matching entry is removed, then the loop returns.
	 */
	public void removeSyncedFolder_Managed(String path) {
		for( int i = 0; i < this.syncedFolders_Managed.size(); i++ ) {
			if( this.syncedFolders_Managed.get( i ).get( "path" ).toString().toLowerCase().equals( path.toLowerCase() ) ) {
				this.syncedFolders_Managed.remove( i );
				return;
			}
		}
	}
	
	/**
	 * Same conversion as getSyncedFolders_Managed, applied to the preference folder list.
	 */
	public List<String> getSyncedPrefFolders_Managed() {
		List<String> outputsyncedFoldersManaged = new ArrayList<String>();
		for( DefaultData data : this.syncedPrefFolders_Managed ) {
			outputsyncedFoldersManaged.add( (String) data.get( "path" ) );
		}
		return outputsyncedFoldersManaged;
	}

	/**
	 * Same loading rule as setSyncedFolders_Managed, routed through addSyncedPrefFolder_Managed.
	 */
	public void setSyncedPrefFolders_Managed(Node node) {
		NodeList nl = node.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ ) {
			DefaultData data = new DefaultData( nl.item( i ) );
			if( data.get( "path" ) != null ) {
				this.addSyncedPrefFolder_Managed( (String) data.get( "path" ) );
			}
		}
	}

	/**
	 * Same duplicate rule as addSyncedFolder_Managed, checked only against the preference folder
	 * list.
	 */
	public void addSyncedPrefFolder_Managed(String path) {
		boolean found = false;
		for( int i = 0; i < this.syncedPrefFolders_Managed.size(); i++ ) {
			DefaultData dd = this.syncedPrefFolders_Managed.get( i );
			String ddPath = (String) dd.get( "path" );
			if( StringUtils.isNotBlank( ddPath ) && ddPath.equalsIgnoreCase( path ) ) {
				found = true;
			}
		}
		if( !found ) {
			DefaultData data = new DefaultData();
			data.put( "path", path );
			this.syncedPrefFolders_Managed.add( data );
		}
	}

	/**
	 * Same case-insensitive, first-match-only removal as removeSyncedFolder_Managed.
	 */
	public void removeSyncedPrefFolder_Managed(String path) {
		for( int i = 0; i < this.syncedPrefFolders_Managed.size(); i++ ) {
			if( this.syncedPrefFolders_Managed.get( i ).get( "path" ).toString().toLowerCase().equals( path.toLowerCase() ) ) {
				this.syncedPrefFolders_Managed.remove( i );
				return;
			}
		}
	}
}
