/*
 * Holds one device enrollment service account, read from its database row with its secrets
 * decrypted, and keeps the stored device list in step with the service. Create, read, update and
 * delete go to DeviceEnrollmentProgramInstanceHelper. updateDevicesFromApple first takes a lock
 * shared by every copy with the same id. It then either fetches the whole device list or syncs
 * from the held cursor, writes each response's cursor back through saveCursor, and only then hands
 * the devices to DeviceEnrollmentProgramDeviceHelper. checkLastFullFetchDevices, when run before
 * an update, drops a cursor whose last full fetch is too old, and waitForInventory blocks until a
 * running update ends.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.certificate.CertificateHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramConnection;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.FetchDevicesResponseBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.SyncDevicesResponseBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.FetchDevicesRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.SyncDevicesRequest;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.log4j.Logger;

/**
 * One server token of the device enrollment programme: the organisation's account with the
 * device enrollment service, the OAuth credentials of its token, and where the last device
 * listing left off.
 */
public class DeviceEnrollmentProgramInstance extends CRUDObject
{
	private static final Logger jamfLog = Logger.getLogger(DeviceEnrollmentProgramInstance.class);

	/**
	 * The device list is fetched whole again when the last full fetch is older than this; the
	 * service keeps a sync cursor for a limited time only.
	 */
	private static final long FULL_FETCH_INTERVAL = TimeUnit.DAYS.toMillis(1);

	/**
	 * One lock per instance ID, so that device updates of one instance, whichever copy of it they
	 * start from, run one at a time, and readers can wait for a running one.
	 */
	private static final ConcurrentMap<Integer, ReentrantLock> inventoryLocks = new ConcurrentHashMap<Integer, ReentrantLock>();

	/**
	 * Stays -1 until the row is stored; it keys the inventory lock, the row saveCursor updates,
	 * and equals and hashCode.
	 */
	private int id = -1;
	private String name = "";
	private String serverName = "";
	private String serverUuid = "";
	private String adminId = "";
	private String orgName = "";
	private String orgEmail = "";
	private String orgPhone = "";
	private String orgAddress = "";
	private String consumerKey = "";
	private String consumerSecret = "";
	private String accessToken = "";
	private String accessSecret = "";
	/**
	 * Epoch 0 until a row is read, so a new instance's expiry lies far in the past and
	 * getDaysUntilAccessTokenExpires is negative for it.
	 */
	private GregorianCalendar accessTokenExpiry = DateUtils.getGCFromEpoch(0L);
	private String uploadedTokenName = "";
	/**
	 * Empty means there is nothing to sync from, and updateDevicesFromApple then fetches every
	 * device instead.
	 */
	private String cursor = "";
	/**
	 * Both values are epoch milliseconds; lastFullFetchDevices stays 0 until a full fetch, so
	 * checkLastFullFetchDevices finds it older than any interval.
	 */
	private long cursorDate = 0;
	private long lastFullFetchDevices = 0;
	/**
	 * Null unless the row names a certificate id above 0.
	 */
	private Certificate supervisionIdentity = null;
	/**
	 * The no-argument constructor builds a new one around this instance; the ResultSet constructor
	 * can take over the one of an earlier copy instead.
	 */
	private OAuthorizer oAuthorizer;

	public DeviceEnrollmentProgramInstance()
	{
		// init sets the privilege names and site awareness before the OAuthorizer is handed this
		// instance.
		init();
		oAuthorizer = new OAuthorizer(this);
	}

	public DeviceEnrollmentProgramInstance(ResultSet rs) throws SQLException
	{
		this(rs, null);
	}

	/**
	 * A copy read again keeps the session of the copy it replaces, when given one.
	 */
	public DeviceEnrollmentProgramInstance(ResultSet rs, OAuthorizer oAuthorizer) throws SQLException
	{
		init();
		id = rs.getInt("device_enrollment_program_instance_id");
		name = rs.getString("name");
		serverName = rs.getString("server_name");
		serverUuid = rs.getString("server_uuid");
		adminId = rs.getString("admin_id");
		orgName = rs.getString("org_name");
		orgEmail = rs.getString("org_email");
		orgPhone = rs.getString("org_phone");
		orgAddress = rs.getString("org_address");
		consumerKey = rs.getString("consumer_key");
		// Both secrets are stored encrypted and are held here only after PasswordService.decrypt.
		consumerSecret = PasswordService.decrypt(rs.getString("consumer_secret_encrypted"));
		accessToken = rs.getString("access_token");
		accessSecret = PasswordService.decrypt(rs.getString("access_secret_encrypted"));
		accessTokenExpiry = DateUtils.getGCFromEpoch(rs.getLong("access_token_expiry_date_epoch"));
		uploadedTokenName = rs.getString("uploaded_token_name");
		cursor = rs.getString("request_cursor");
		cursorDate = rs.getLong("request_cursor_epoch");
		lastFullFetchDevices = rs.getLong("last_full_fetch_devices_epoch");
		// JDBC getInt returns 0 for SQL NULL, which the check below treats as no certificate.
		int supervisionIdentityId = rs.getInt("supervision_identity_id");
		if (supervisionIdentityId > 0)
		{
			supervisionIdentity = new CertificateHelper().getCertificate(supervisionIdentityId);
		}
		this.oAuthorizer = oAuthorizer != null ? oAuthorizer : new OAuthorizer(this);
	}

	@Override
	protected void init()
	{
		siteAware = true;
		privilegeCreate = "Create Device Enrollment Program Instances";
		privilegeRead = "Read Device Enrollment Program Instances";
		privilegeUpdate = "Update Device Enrollment Program Instances";
		privilegeDelete = "Delete Device Enrollment Program Instances";
		humanReadableName = "Device Enrollment Program Instance";
		humanReadableNamePlural = "Device Enrollment Program Instances";
	}

	@Override
	public boolean create(Account user)
	{
		return new DeviceEnrollmentProgramInstanceHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user)
	{
		// Returns the copy the helper reads for this id; the fields of this object are not
		// refreshed.
		return new DeviceEnrollmentProgramInstanceHelper().read(id, user);
	}

	@Override
	public boolean update(Account user)
	{
		return new DeviceEnrollmentProgramInstanceHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		return new DeviceEnrollmentProgramInstanceHelper().delete(this, user);
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_DEVICE_ENROLLMENT_PROGRAM_INSTANCE;
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", getID());
		description.addAttribute("Name", getName(), false);
		description.addAttribute("Server Name", getServerName(), true);
		description.addAttribute("Organization", getOrgName(), true);
		description.addAttribute("Token Expiration Date", getAccessTokenExpiry());
		return description.toString();
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public void setID(int id)
	{
		this.id = id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getServerUuid()
	{
		return serverUuid;
	}

	public String getAdminId()
	{
		return adminId;
	}

	public String getOrgName()
	{
		return orgName;
	}

	public String getOrgEmail()
	{
		return orgEmail;
	}

	public String getOrgPhone()
	{
		return orgPhone;
	}

	public String getOrgAddress()
	{
		return orgAddress;
	}

	public String getConsumerKey()
	{
		return consumerKey;
	}

	public String getConsumerSecret()
	{
		return consumerSecret;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getAccessSecret()
	{
		return accessSecret;
	}

	public GregorianCalendar getAccessTokenExpiry()
	{
		return accessTokenExpiry;
	}

	public String getUploadedTokenName()
	{
		return uploadedTokenName;
	}

	public String getCursor()
	{
		return cursor;
	}

	public long getCursorDate()
	{
		return cursorDate;
	}

	public long getLastFullFetchDevices()
	{
		return lastFullFetchDevices;
	}

	public Certificate getSupervisionIdentity()
	{
		return supervisionIdentity;
	}

	public OAuthorizer getOAuthorizer()
	{
		return oAuthorizer;
	}

	/**
	 * Whole days until the server token expires; 0 or less once it has.
	 */
	public long getDaysUntilAccessTokenExpires()
	{
		return DateUtils.getTimeDifferenceFromToday(accessTokenExpiry.getTimeInMillis(), TimeUnit.DAYS);
	}

	/**
	 * When the devices were last fetched whole too long ago, the sync cursor is dropped, so the
	 * next update fetches them whole again.
	 */
	public void checkLastFullFetchDevices()
	{
		// With the one-day interval of 86,400,000 ms, a full fetch 25 hours ago gives 90,000,000
		// ms, so a non-blank cursor is cleared. A never-fetched instance, at 0, always passes the
		// time test. Only the field changes here; the row keeps the old cursor until the next
		// saveCursor.
		if (DateUtils.now() - lastFullFetchDevices > FULL_FETCH_INTERVAL && StringUtils.isNotBlank(cursor))
		{
			jamfLog.debug("Devices of instance " + id + " were last fetched in full at " + new Date(lastFullFetchDevices) + ", fetching them in full again");
			cursor = "";
		}
	}

	/**
	 * Brings the stored devices of this instance in line with the service: the whole list when
	 * fullFetch is set or there is no cursor to sync from, else the changes since the cursor. A
	 * cursor the service no longer accepts leads to a full fetch.
	 */
	public void updateDevicesFromApple(boolean fullFetch)
	{
		// The lock is held across the whole network exchange and database sync, and the finally
		// below releases it even when some other exception escapes.
		ReentrantLock lock = getInventoryLock();
		lock.lock();
		try
		{
			// One connection serves both the sync attempt and the fallback full fetch.
			DeviceEnrollmentProgramConnection conn = new DeviceEnrollmentProgramConnection(this);
			if (fullFetch || StringUtils.isBlank(cursor))
			{
				fetchAllDevices(conn);
			}
			else
			{
				try
				{
					syncDevices(conn);
				}
				catch (DeviceEnrollmentProgramException e)
				{
					// Only 400 Bad Request is read as a refused cursor. Any other code goes to the
					// outer catch, which logs it and ends the update.
					if (e.getResponseCode() != HttpStatus.SC_BAD_REQUEST)
					{
						throw e;
					}
					jamfLog.info("The device enrollment service refused the sync cursor of instance " + id + " (" + e.getExtendedMessage() + "), fetching all devices");
					// If this full fetch fails as well, the outer catch logs that failure too.
					fetchAllDevices(conn);
				}
			}
		}
		catch (DeviceEnrollmentProgramException e)
		{
			// Errors are logged, not rethrown, so callers get no sign of failure from this method.
			jamfLog.error("Unable to update the devices of device enrollment instance " + id + " (" + e.getExtendedMessage() + " [" + e.getResponseCode() + "])", e);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Returns once no device update of this instance is running.
	 */
	public void waitForInventory()
	{
		// Locking blocks while an update holds the lock. It is released at once, so the caller
		// holds nothing on return; an update that starts afterwards is not waited for.
		ReentrantLock lock = getInventoryLock();
		lock.lock();
		lock.unlock();
	}

	private ReentrantLock getInventoryLock()
	{
		// Two threads can both find no lock and each build one. putIfAbsent stores only the first
		// and returns it to the second, while its null return tells the first thread that its own
		// lock went in.
		ReentrantLock lock = inventoryLocks.get(id);
		if (lock == null)
		{
			ReentrantLock newLock = new ReentrantLock();
			lock = inventoryLocks.putIfAbsent(id, newLock);
			if (lock == null)
			{
				lock = newLock;
			}
		}
		return lock;
	}

	/**
	 * The cursor is stored before the devices are synchronized: assigning new devices to the
	 * default prestage syncs again from it.
	 */
	private void fetchAllDevices(DeviceEnrollmentProgramConnection conn) throws DeviceEnrollmentProgramException
	{
		FetchDevicesResponseBean response = (FetchDevicesResponseBean) conn.sendRequest(new FetchDevicesRequest());
		// This is set before saveCursor so that the same UPDATE stores the new full-fetch time
		// along with the cursor.
		lastFullFetchDevices = DateUtils.now();
		saveCursor(response.getCursor(), response.getFetched_until());
		DeviceEnrollmentProgramDeviceHelper.synchronizeDatabaseWithDevices(this, response.getDevices(), conn);
	}

	private void syncDevices(DeviceEnrollmentProgramConnection conn) throws DeviceEnrollmentProgramException
	{
		// Asks for the changes since the held cursor, up to FetchDevicesRequest.DEFAULT_LIMIT of
		// them.
		SyncDevicesResponseBean response = (SyncDevicesResponseBean) conn.sendRequest(new SyncDevicesRequest(cursor, FetchDevicesRequest.DEFAULT_LIMIT));
		saveCursor(response.getCursor(), response.getFetched_until());
		DeviceEnrollmentProgramDeviceHelper.synchronizeDatabaseWithDeviceDelta(this, Arrays.asList(response.getDevices()), conn);
	}

	private void saveCursor(String newCursor, Date fetchedUntil)
	{
		// A blank cursor in the response keeps the held one, so a later sync still has a starting
		// point.
		if (StringUtils.isNotBlank(newCursor))
		{
			cursor = newCursor;
		}
		// When the response has no fetched_until time, the local clock is used instead.
		cursorDate = fetchedUntil != null ? fetchedUntil.getTime() : DateUtils.now();

		PreparedStatement ps = null;
		try
		{
			// Cursor, cursor time and last full fetch are written together; on the sync path
			// lastFullFetchDevices is stored unchanged.
			ps = DataSource.prepareStatementForExecute("UPDATE device_enrollment_program_instances SET request_cursor=?, request_cursor_epoch=?, last_full_fetch_devices_epoch=? WHERE device_enrollment_program_instance_id=?");
			ps.setString(1, cursor);
			ps.setLong(2, cursorDate);
			ps.setLong(3, lastFullFetchDevices);
			ps.setInt(4, id);
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			// A failed write is only logged. The fields above already hold the new values, so this
			// object and its row differ until the next successful save.
			jamfLog.error("Unable to store the sync cursor of device enrollment instance " + id, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Two copies of the same stored instance are equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		return id == ((DeviceEnrollmentProgramInstance) o).id;
	}

	@Override
	public int hashCode()
	{
		// Matches equals, which compares only id.
		return id;
	}
}
