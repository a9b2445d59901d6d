/*
 * Holds the record of one eBook installed on a mobile device. It can be built from a plist
 * dictionary reported by the device, from a database row, or from a catalog EBook plus a
 * management state. A positive store ID marks a bookstore book: equals(EBook) then matches on that
 * ID, and otherwise on the persistent ID. The nested ManagementState enum maps the device's state
 * names and the stored numeric ids to constants, falling back to UNKNOWN, and sorts every constant
 * into exactly one of three lists: pending, failed or OK.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.utils.CollectionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 
 * Class to capture information about an eBook installed on a mobile device.
 *
 */
public class InstalledEBook
{

	/**
	 * Stays 0 unless a store ID is set, and isBookstore reads 0 as a non-bookstore book.
	 */
	private long iTunesStoreID;
	private ManagementState state;

	private String persistantId;
	private EBook.Kind kind;
	private String version;
	private String author;
	private String title;

	// -1 until an id is assigned
	private int id = -1;

	public InstalledEBook(Dict plistDict)
	{

		// The store ID is read only when the key is present; otherwise the field keeps its default
		// of 0.
		if (plistDict.containsKey("iTunesStoreID"))
		{
			setiTunesStoreID(plistDict.getInteger("iTunesStoreID"));
		}

		String state = plistDict.getString("State");
		// A missing or unrecognized State name gives UNKNOWN rather than null, because
		// getStateByName never matches null.
		setManagedState(ManagementState.getStateByName(state));

		setKind(EBook.Kind.getTypeByName(plistDict.getString("Kind")));

		String persistentId = plistDict.getString("PersistentID");
		// Persistent ID, version and author fall back to empty strings when absent, so the
		// non-bookstore branch of equals(EBook) can call equals on the persistent ID. The title is
		// stored as given and may be null.
		setPersistantId(persistentId == null ? "" : persistentId);

		String version = plistDict.getString("Version");
		setVersion(version == null ? "" : version);

		String author = plistDict.getString("Author");
		setAuthor(author == null ? "" : author);

		setTitle(plistDict.getString("Title"));

	}

	public InstalledEBook(ResultSet rs) throws SQLException
	{

		setiTunesStoreID(rs.getLong("itunes_id"));
		// A numeric status that matches no constant becomes UNKNOWN.
		setManagedState(ManagementState.getStateById(rs.getInt("management_status")));
		setPersistantId(rs.getString("persistent_id"));
		setKind(EBook.Kind.getTypeForValue(rs.getInt("kind")));
		setVersion(rs.getString("version"));
		setAuthor(rs.getString("author"));
		setTitle(rs.getString("title"));

	}

	public InstalledEBook(EBook ebook, ManagementState state)
	{
		// Only one key is set: the numeric store ID for bookstore books, the persistent ID for
		// others. The unused one keeps its default of 0 or null. Long.parseLong throws
		// NumberFormatException if the catalog ID is not numeric.
		if (ebook.isIBookstore())
		{
			this.setiTunesStoreID(Long.parseLong(ebook.getITunesID()));
		}
		else
		{
			this.setPersistantId(ebook.getPersistentId());
		}

		this.setKind(ebook.getKind());
		this.setVersion(ebook.getVersion());
		this.setAuthor(ebook.getAuthor());
		this.setTitle(ebook.getName());

		// Takes the catalog book's id in place of the -1 placeholder.
		this.setId(ebook.getID());
		this.setManagedState(state);

	}

	/**
	 * Each constant pairs the numeric id kept in the management_status column with the name the
	 * device reports in its State key, for example 6 and "ManagedButUninstalled" for UNINSTALLED.
	 */
	public static enum ManagementState
	{

		UNKNOWN(0, "Unknown"), // default when the state isn't known
		QUEUED(1, "Queued"),
		PROMPTING(2, "PromptingForLogin"),
		UPDATING(3, "Updating"),
		INSTALLING(4, "Installing"),
		MANAGED(5, "Managed"),
		UNINSTALLED(6, "ManagedButUninstalled"),
		USER_INSTALLED(7, "UserInstalled"),
		REJECTED(8, "Rejected"),
		FAILED(9, "Failed"),
		PENDING(10, "Pending"),
		DELAYED(11, "Delayed"),
		INSTALLED(12, "Installed");

		/**
		 * The three lists together hold all 13 constants, each exactly once. UNKNOWN counts as a
		 * failed state.
		 */
		public static List<ManagementState> PENDING_STATES =
				CollectionUtils.linkedListWithObjects(
						ManagementState.QUEUED,
						ManagementState.PROMPTING,
						ManagementState.UPDATING,
						ManagementState.INSTALLING,
						ManagementState.PENDING,
						ManagementState.DELAYED);

		public static List<ManagementState> FAILED_STATES =
				CollectionUtils.linkedListWithObjects(
						ManagementState.UNKNOWN,
						ManagementState.UNINSTALLED,
						ManagementState.REJECTED,
						ManagementState.FAILED);

		public static List<ManagementState> OK_STATES =
				CollectionUtils.linkedListWithObjects(
						ManagementState.MANAGED,
						ManagementState.USER_INSTALLED,
						ManagementState.INSTALLED);

		int id;
		String name;

		ManagementState(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Converts the numeric state id to a ManagementState
		 * 
		 * @param id the numeric state id
		 * @return the matching ManagementState, or UNKNOWN if none matches
		 */
		public static ManagementState getStateById(int id)
		{
			// Linear scan over all constants, for example 12 gives INSTALLED and 13 gives UNKNOWN.
			for (ManagementState state : ManagementState.values())
			{
				if (id == state.getId())
					return state;
			}
			return UNKNOWN;
		}

		/**
		 * 
		 * @param name the state name
		 * @return the matching ManagementState, or UNKNOWN if none matches
		 */
		public static ManagementState getStateByName(String name)
		{
			for (ManagementState state : ManagementState.values())
			{
				// The match is exact and case-sensitive, so "installed" and null both fall through
				// to UNKNOWN.
				if (state.getName().equals(name))
					return state;
			}
			return UNKNOWN;
		}

	}

	/**
	 * A unique id for the product in the bookstore.
	 * 
	 * @return the iTunes Store ID, 0 if the book isn't from the bookstore
	 */
	public long getiTunesStoreID()
	{
		return iTunesStoreID;
	}

	public void setiTunesStoreID(long iTunesStoreID)
	{
		this.iTunesStoreID = iTunesStoreID;
	}

	public ManagementState getManagedState()
	{
		return state;
	}

	public void setManagedState(ManagementState state)
	{
		this.state = state;
	}

	public String getPersistantId()
	{
		return persistantId;
	}

	public void setPersistantId(String persistantId)
	{
		this.persistantId = persistantId;
	}

	public EBook.Kind getKind()
	{
		return kind;
	}

	public void setKind(EBook.Kind kind)
	{
		this.kind = kind;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public boolean equals(EBook ebook)
	{
		// The comparison follows this record's key kind. A bookstore record parses the EBook's
		// string ID and compares it numerically; otherwise the persistent IDs are compared with
		// String.equals.
		if (isBookstore())
		{
			return getiTunesStoreID() == Long.parseLong(ebook.getITunesID());
		}
		else
		{
			return getPersistantId().equals(ebook.getPersistentId());
		}
	}

	public boolean isBookstore()
	{
		// A store ID of zero or below counts as not from the bookstore.
		return this.getiTunesStoreID() > 0;
	}
}
