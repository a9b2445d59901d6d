/*
 * Connects a cloud distribution point to a Rackspace Cloud Files container. Every operation builds
 * a fresh RackspaceCloudFilesHelper around this object, logs in, then works on the container named
 * by the point's directory. Any exception becomes a log entry and a false, null or empty result.
 * Uploads are run by a nested runnable, either queued on the thread pool or run on the caller's
 * thread. It wraps the stream so a listener records percent progress on the Uploadable, and on
 * success it marks the transfer complete and requests an inventory update.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.fileupload.InputStreamListener;
import com.pelreren.jss.fileupload.MonitoredInputStream;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesCDNContainer;
import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesConstants;
import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesObject;
import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesObjectMetaData;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RackspaceCloudFiles extends CloudDistributionPointConnection
{
	private static final Logger jamfLog = Logger
			.getLogger(RackspaceCloudFiles.class);
	/**
	 * These SimpleDateFormat instances are shared statically, and SimpleDateFormat is not
	 * thread-safe, so every parse holds the formatter's lock.
	 */
	private static final DateFormat rackspaceDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'.'SSSSSS");
    /**
     * Parses the metadata date string in getFileInfo, while the format above parses listing
     * timestamps in getDirectoryListing.
     */
    private static final DateFormat rackspaceFileDateTimeFormat =  new SimpleDateFormat("EEE','dd MMM yyyy HH:mm:ss zzz");
	/**
	 * Stays null with the no-argument constructor, yet directory lookups and getCdnURL dereference
	 * it, so those methods need a point passed to the other constructor.
	 */
	private CloudDistributionPoint cloudDistributionPoint = null;
	private int connectionTimeout = 60000;
	private String authenticationURL = "https://auth.api.rackspacecloud.com/v1.0";

	public RackspaceCloudFiles()
	{
	}

	public RackspaceCloudFiles(CloudDistributionPoint cloudDistributionPoint)
	{
		this.cloudDistributionPoint = cloudDistributionPoint;
	}

	/**
	 * Creates the container named by the directory when it is missing. The result is the login
	 * outcome, since createContainer's own result is not examined; any exception yields false.
	 */
	public boolean initialize()
	{
		RackspaceCloudFilesHelper rackspace = new RackspaceCloudFilesHelper(
				this);
		boolean worked = false;

		try
		{
			worked = rackspace.login();

			if (worked && !rackspace
					.containerExists(getCloudDistributionPoint().getDirectory()))
			{
				rackspace.createContainer(getCloudDistributionPoint()
						.getDirectory());
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("Initialize Rackspace exception: " + e);
			worked = false;
		}

		return worked;
	}

	/**
	 * Returns false unless the container already exists, which initialize ensures. Otherwise it
	 * enables CDN on the container, then stores the container's SSL URL on the point as its CDN
	 * URL.
	 */
	public boolean createDistribution()
	{
		RackspaceCloudFilesHelper rackspace = new RackspaceCloudFilesHelper(
				this);
		boolean worked = false;
		try
		{
			worked = rackspace.login();

			if (worked)
			{
				if (rackspace.containerExists(getCloudDistributionPoint()
						.getDirectory()))
				{
					rackspace.cdnEnableContainer(getCloudDistributionPoint()
							.getDirectory());
					FilesCDNContainer container = rackspace
							.getCDNContainerInfo(getCloudDistributionPoint()
									.getDirectory());
					getCloudDistributionPoint().setCdnURL(
							container.getSSLURL());

				}
				else
				{
					worked = false;
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("Initialize Rackspace exception: " + e);
			worked = false;
		}

		return worked;
	}

	/**
	 * Checks only that login succeeds; the container is not examined.
	 */
	public boolean testConnection()
	{
		RackspaceCloudFilesHelper rackspace = new RackspaceCloudFilesHelper(
				this);
		boolean worked = false;
		jamfLog.debug("Test Rackspace");

		try
		{
			worked = rackspace.login();
		}
		catch (Exception e)
		{
			jamfLog.debug("Rackspace Login exception: " + e);
			worked = false;
		}

		return worked;
	}

	/**
	 * Returns true as soon as the uploader is queued, so the outcome reaches the caller only
	 * through monitor and the Uploadable.
	 */
	public boolean uploadFileAsync(String fileName, long fileSize,
			InputStream inputStream, Uploadable pkg,
			FileSavedNotifiable monitor)
	{
		RackspaceUploader uploader = new RackspaceUploader(this, fileName,
				fileSize, inputStream, pkg, monitor);
		ThreadPool.submit(uploader);

		return true;
	}

	/**
	 * Runs the uploader on the calling thread and still returns true whatever happens.
	 */
	public boolean uploadFileSynchronous(String fileName, long fileSize,
			InputStream inputStream, Uploadable pkg,
			FileSavedNotifiable monitor)
	{
		RackspaceUploader uploader = new RackspaceUploader(this, fileName,
				fileSize, inputStream, pkg, monitor);
		uploader.run();

		return true;
	}

	private static class RackspaceUploader extends PriorityRunnable
	{
		private RackspaceCloudFiles rcf = null;
		private String fileName = null;
		private long fileSize = 0;
		private InputStream inputStream = null;
		private Uploadable pkg = null;
		private FileSavedNotifiable monitor = null;

		public RackspaceUploader(RackspaceCloudFiles rcf, String fileName,
				long fileSize, InputStream inputStream, Uploadable pkg,
				FileSavedNotifiable monitor)
		{
			this.rcf = rcf;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.inputStream = inputStream;
			this.pkg = pkg;
			this.monitor = monitor;
		}

		public void run()
		{
			RackspaceCloudFilesHelper rackspace = new RackspaceCloudFilesHelper(
					rcf);
			try
			{
				// A failed login, a null stream or name, a size of zero or less, or a pool that
				// should stop each ends the upload with fileSaveFailed(null, null) and no
				// exception. A positive size also keeps the listener's percentage meaningful.
				if (!rackspace.login() || inputStream == null
						|| fileName == null || fileSize <= 0
						|| !ThreadPool.shouldContinue())
				{
					if (monitor != null)
					{
						monitor.fileSaveFailed(null, null);
					}
					return;
				}

				String mimeType = FilesConstants.getMimetype(FilenameUtils
						.getExtension(fileName));
				MonitoredInputStream mis = new MonitoredInputStream(
						inputStream,
						new RackspaceUploadListener(fileSize, pkg));
				// The stream is stored under fileName with a content type derived from the
				// extension and no extra metadata, and each read reports its byte count to the
				// listener.
				rackspace.storeStreamedObject(
						rcf.getCloudDistributionPoint().getDirectory(), mis,
						mimeType, fileName, new HashMap<String, String>());
				// Completion is marked only after the store returns without throwing.
				pkg.setCloudTransferComplete(true);
				rcf.completeUpload(fileName);
				if (monitor != null)
				{
					monitor.fileSaved(null);
				}
			}
			catch (Exception e)
			{
				jamfLog.debug("Login exception: " + e);
				// The guard above does not check pkg, so a non-null Uploadable is needed here and
				// in the listener.
				pkg.setCloudException(e.toString());
				if (monitor != null)
				{
					monitor.fileSaveFailed(e, null);
				}
			}
		}
	};

	/**
	 * Turns the running byte count into a whole percentage written to the Uploadable after each
	 * read; the other callbacks do nothing.
	 */
	private static class RackspaceUploadListener implements
			InputStreamListener
	{
		private long size;
		private Uploadable pkg;
		private long progress;

		public RackspaceUploadListener(long size, Uploadable pkg)
		{
			this.size = size;
			this.pkg = pkg;
		}

		public void start()
		{
			// no-op
		}

		public void bytesRead(int bytesRead)
		{
			progress += bytesRead;
			// For a 200-byte file, reads totalling 50 bytes give 50/200*100 = 25. The cast
			// truncates, so 1 of 3 bytes gives 33, and a stream longer than the declared size
			// pushes the value past 100.
			int percent = (int) ((double) progress / (double) size * 100);
			pkg.setCloudTransferPercentComplete(percent);
		}

		public void error(String message)
		{
			// no-op
		}

		public void done()
		{
			// no-op
		}
	}

	/**
	 * Lists up to 10000 objects with an empty prefix. Login failure or any exception returns null,
	 * so one unparseable date drops the whole listing, while a null object list gives an empty
	 * list.
	 */
	public List<CloudDistributionPointFileInfo> getDirectoryListing()
	{
		List<CloudDistributionPointFileInfo> directoryList = new ArrayList<CloudDistributionPointFileInfo>();
		RackspaceCloudFilesHelper rackspace = new RackspaceCloudFilesHelper(
				this);
		boolean worked = false;

		try
		{
			worked = rackspace.login();
			if (worked)
			{
				List<FilesObject> list = rackspace.listObjects(
						getCloudDistributionPoint().getDirectory(), "", 10000);
				if (list != null)
				{
					for (FilesObject fo : list)
					{

						String lastModified = fo.getLastModified();
						Date d;
						synchronized (rackspaceDateTimeFormat)
						{
							d = rackspaceDateTimeFormat.parse(lastModified);
						}
						CloudDistributionPointFileInfo fi = new CloudDistributionPointFileInfo(
								fo.getName(), fo.getCDNURL(), fo.getSize(),
								fo.getMd5sum(), fo.getMimeType(), d.getTime(),
								lastModified);

						directoryList.add(fi);
					}

				}
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("getFileInfo exception: " + e);
			worked = false;
		}

		if (!worked)
		{
			return null;
		}

		return directoryList;
	}

	/**
	 * Never returns null: the info stays empty when login fails, the name is blank, the metadata
	 * is null or an exception occurs. An unparseable length skips the size, and an unparseable
	 * date leaves the epoch at 0 while still keeping the raw string.
	 */
	public CloudDistributionPointFileInfo getFileInfo(String filename)
	{
		CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
		RackspaceCloudFilesHelper rackspace = new RackspaceCloudFilesHelper(
				this);

		try
		{
			if (rackspace.login() && StringUtils.isNotBlank(filename))
			{
				FilesObjectMetaData fomd = rackspace.getObjectMetaData(
						getCloudDistributionPoint().getDirectory(), filename);

				if (fomd != null)
				{
					fileInfo.setFilename(filename);

					fileInfo.setMimeType(fomd.getMimeType());

					try
					{
						fileInfo.setSize(Long.parseLong(fomd.getContentLength()));
					}
					catch (Exception e)
					{
					}

					String lastModified = fomd.getLastModified();
					fileInfo.setLastModified(lastModified);
					Date d = new Date(0);
					try {
                        synchronized (rackspaceFileDateTimeFormat) { d = rackspaceFileDateTimeFormat.parse(lastModified); }
                    } catch (Exception e){} // If we can't parse the modified date, at least we have everything else...
					fileInfo.setLastModifiedEpoch(d.getTime());
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("getFileInfo exception: " + e);
		}

		return fileInfo;
	}

	// GETTER/SETTERS

	public CloudDistributionPoint getCloudDistributionPoint()
	{
		return cloudDistributionPoint;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public String getAuthenticationURL()
	{
		return authenticationURL;
	}

	public void setAuthenticationURL(String authenticationURL)
	{
		this.authenticationURL = authenticationURL;
	}

	/**
	 * Reports success without doing anything.
	 */
	@Override
	public boolean cancelUpload(String filename)
	{
		return true;
	}

	/**
	 * Ignores filename and requests an inventory update on the helper's distribution point object.
	 */
	@Override
	public boolean completeUpload(String filename)
	{
		CloudDistributionPointHelper.getCloudDistributionPointObject()
				.requestInventoryUpdate();
		return true;
	}

	@Override
	public String getCdnURL()
	{
		return cloudDistributionPoint.getCdnURL();
	}

	@Override
	public String getTypeDisplay()
	{
		return "Rackspace Cloud Files";
	}

	/**
	 * A blank name returns false without logging in. Otherwise the result is true when login
	 * succeeds and deleteObject does not throw; an exception is logged at error level and gives
	 * false.
	 */
	@Override
	public boolean deleteFile(String filename)
	{
		if (StringUtils.isBlank(filename))
		{
			jamfLog.debug("Filename is blank. Skipping delete.");
			return false;
		}

		RackspaceCloudFilesHelper client = new RackspaceCloudFilesHelper(this);
		boolean success = false;

		try
		{
			success = client.login();
			if (success)
			{
				client.deleteObject(getCloudDistributionPoint().getDirectory(),
						filename);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error deleting object", e);
			success = false;
		}

		return success;
	}
	
	/**
	 * Returns null rather than an empty list, so callers must allow for null.
	 */
	@Override
	public List<CloudDistributionUpload> getInProgressUploads()
	{
		return null;
	}

	@Override
	public void performPostInventoryTasks()
	{
		//no-op
	}

	/**
	 * Returns null for every file.
	 */
	@Override
	protected Map<String, String> getParameters(DeployableFile obj) {
		return null;
	}
}
