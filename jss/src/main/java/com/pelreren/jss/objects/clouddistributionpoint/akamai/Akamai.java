package com.pelreren.jss.objects.clouddistributionpoint.akamai;

import com.pelreren.jss.akamai.mvc.AkamaiToken;
import com.pelreren.jss.akamai.mvc.AkamaiTokenService;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointFileInfo;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionUpload;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class Akamai extends CloudDistributionPointConnection
{
	private static Logger jamfLog = Logger.getLogger(Akamai.class);

	/**
	 * Source of the upload URL, credentials and directory for every FTP call; the no-argument
	 * constructor leaves it null, and the FTP methods dereference it.
	 */
	private CloudDistributionPoint cloudDistributionPoint = null;

	/**
	 * Open uploads keyed by file name; a concurrent map because worker threads remove entries
	 * through completeUpload while callers read or cancel them. A second upload with the same name
	 * replaces the first entry.
	 */
	private ConcurrentHashMap<String, AkamaiUpload> currentUploads = null;

	/**
	 * Shared token service from AkamaiTokenServiceSingleton, used only by getParameters.
	 */
	private AkamaiTokenService tokenSvc = AkamaiTokenServiceSingleton.getInstance();


	public Akamai()
	{
		currentUploads = new ConcurrentHashMap<String, Akamai.AkamaiUpload>();
	}

	public Akamai(CloudDistributionPoint cloudDistributionPoint)
	{
		this.cloudDistributionPoint = cloudDistributionPoint;
		currentUploads = new ConcurrentHashMap<String, Akamai.AkamaiUpload>();
	}

	@Override
	public boolean testConnection()
	{
		// Returns true only when the greeting reply is a positive completion (2xx) and login
		// succeeds; any exception counts as failure, and the finally block closes the session,
		// ignoring disconnect errors.
		FTPClient ftp = new FTPClient();
		boolean worked = true;
		try
		{
			ftp.connect(getNoProtocolUploadUrl());
			int reply = ftp.getReplyCode();
			jamfLog.debug("FTP TestConnection Reply:" + reply);
			if (!FTPReply.isPositiveCompletion(reply))
			{
				worked = false;
			}
			else
			{
				if (!ftp.login(cloudDistributionPoint.getUsername(), cloudDistributionPoint.getPassword()))
				{
					worked = false;
				}

			}
		}
		catch (Exception e)
		{
			jamfLog.warn("FTP Test Exception:" + e, e);
			worked = false;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (Exception ignore)
				{}
			}
		}
		return worked;
	}

	@Override
	public boolean initialize()
	{
		FTPClient ftp = new FTPClient();
		boolean worked = true;
		try
		{
			ftp.connect(getNoProtocolUploadUrl());
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				jamfLog.debug("FTP Reply in initialize:" + reply);
				worked = false;
			}
			else
			{
				if (!ftp.login(cloudDistributionPoint.getUsername(), cloudDistributionPoint.getPassword()))
				{
					jamfLog.debug("FTP Login failure:" + ftp.getReplyCode());
					worked = false;
				}
				else
				{
					// a top-level directory must already exist; a nested one is created when missing
					String fullDirectory = cloudDistributionPoint.getDirectory();
					String baseDirectory = fullDirectory;
					String subDirectory = "";
					jamfLog.debug("Initialize Directory: " + fullDirectory);
					// File.separator is the local platform's separator, so the split depends on
					// the host OS. Only the first separator splits: "a/b/c" gives base "a" and sub
					// "b/c".
					if (fullDirectory.contains(File.separator))
					{
						int pos = fullDirectory.indexOf(File.separator);
						baseDirectory = fullDirectory.substring(0, pos);
						subDirectory = fullDirectory.substring(pos + 1);
					}
					if ("".equals(subDirectory))
					{
						// A top-level name is checked against the listing of the login directory.
						worked = isAccessible(ftp, baseDirectory);
					}
					else
					{
						// For a nested path a successful CWD proves it exists; otherwise the
						// outcome is the result of a single MKD on the full path.
						if (!ftp.changeWorkingDirectory(fullDirectory))
						{
							worked = ftp.makeDirectory(fullDirectory);
						}
					}
					if (worked)
					{
						cloudDistributionPoint.setCdnURL(cloudDistributionPoint.getDownloadUrl() + File.separator + cloudDistributionPoint.getDirectory());
					}
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.warn("FTP Initialize Exception:", e);
			worked = false;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (Exception ignore)
				{}
			}
		}
		return worked;
	}

	private boolean isAccessible(FTPClient ftp, String directory)
	{
		// Scans the current working directory's listing for a directory with exactly this name,
		// case-sensitive. A null listing or any listing exception yields false.
		boolean accessible = false;
		try
		{
			FTPFile[] files = ftp.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory() && files[i].getName().equals(directory))
					{
						accessible = true;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{}
		return accessible;
	}

	@Override
	public List<CloudDistributionPointFileInfo> getDirectoryListing()
	{
		// Collects only regular files from the configured directory. It returns null rather than
		// an empty list when the greeting, login or listing fails, so callers can tell failure
		// from an empty directory.
		List<CloudDistributionPointFileInfo> list = new ArrayList<CloudDistributionPointFileInfo>();
		FTPClient ftp = new FTPClient();
		boolean success = true;
		try
		{
			ftp.connect(getNoProtocolUploadUrl());
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				jamfLog.debug("FTP Reply:" + reply);
				success = false;
			}
			else
			{
				if (!ftp.login(cloudDistributionPoint.getUsername(), cloudDistributionPoint.getPassword()))
				{
					jamfLog.debug("FTP Login:" + ftp.getReplyCode());
					success = false;
				}
				else
				{
					jamfLog.debug("Directory: " + cloudDistributionPoint.getDirectory());
					FTPFile[] files = ftp.listFiles(cloudDistributionPoint.getDirectory());
					if (files != null)
					{
						for (FTPFile file : files)
						{
							if (file.isFile())
							{
								CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
								list.add(fileInfo);
								fileInfo.setFilename(file.getName());
								Calendar lastModified = file.getTimestamp();
								// The text form is Calendar.toString, and the epoch value is the
								// same timestamp in milliseconds.
								fileInfo.setLastModified(lastModified.toString());
								fileInfo.setSize(file.getSize());
								fileInfo.setLastModifiedEpoch(lastModified.getTime().getTime());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.warn("FTP getDirectoryListing Exception:" + e, e);
			success = false;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (Exception ignore)
				{}
			}
		}
		return (success) ? list : null;
	}

	@Override
	public CloudDistributionPointFileInfo getFileInfo(String filename)
	{
		// Lists the single path directory/filename and copies the first entry's name, size and
		// timestamps. On a bad greeting, failed login or exception it returns an empty info object
		// rather than null.
		CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
		FTPClient ftp = new FTPClient();
		try
		{
			ftp.connect(getNoProtocolUploadUrl());
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				jamfLog.debug("FTP Reply:" + reply);
			}
			else
			{
				if (!ftp.login(cloudDistributionPoint.getUsername(), cloudDistributionPoint.getPassword()))
				{
					jamfLog.debug("FTP Login:" + ftp.getReplyCode());
				}
				else
				{

					FTPFile[] files = ftp.listFiles(cloudDistributionPoint.getDirectory() + File.separator + filename);
					if (files != null)
					{
						FTPFile file = files[0];
						fileInfo.setFilename(file.getName());
						Calendar lastModified = file.getTimestamp();
						fileInfo.setLastModified(lastModified.toString());
						fileInfo.setSize(file.getSize());
						fileInfo.setLastModifiedEpoch(lastModified.getTime().getTime());
					}
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.warn("FTP getFileInfo Exception:" + e, e);
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (Exception ignore)
				{}
			}
		}
		return fileInfo;
	}

	@Override
	public boolean uploadFileAsync(String fileName, long fileSize, InputStream inputStream, Uploadable pkg, FileSavedNotifiable monitor)
	{
		// Sets up the session and hands it to a worker, returning once the job is submitted; the
		// transfer's outcome reaches the caller only through monitor and pkg. Only login is
		// checked here, not the greeting reply code.
		FTPClient ftp = new FTPClient();
		boolean worked = true;
		try
		{
			ftp.connect(getNoProtocolUploadUrl());

			// Login failure stops the upload and reports the failure to the monitor.
			if (!ftp.login(cloudDistributionPoint.getUsername(), cloudDistributionPoint.getPassword()))
			{
				worked = false;
				jamfLog.error("Could not login to FTP");
				monitor.fileSaveFailed(null, null);
			}
			else
			{
				// Set protocol to binary file transfer
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				// Passive mode makes the client open the data connection, and it must be set
				// before the worker calls storeFileStream.
				ftp.enterLocalPassiveMode();
				// The CWD result is not checked; the worker stores the file name relative to
				// whichever directory is current.
				ftp.changeWorkingDirectory(cloudDistributionPoint.getDirectory());

				jamfLog.debug("Transferring byte count: " + fileSize);

				AkamaiUpload upload = new AkamaiUpload(ftp, fileName);
				PriorityRunnable r = new AkamaiUploader(this, upload, pkg, inputStream, monitor, fileSize);

				// Registered before submission, so completion inside the worker can find and
				// remove it.
				currentUploads.put(fileName, upload);
				// Submit onto a thread
				ThreadPool.submit(r);
				jamfLog.debug("Upload returns");
			}
		}
		catch (Exception e)
		{
			pkg.setCloudException(e.getMessage());
			jamfLog.warn("FTP Upload Exception:" + e, e);
			monitor.fileSaveFailed(e, null);
		}
		return worked;
	}

	@Override
	public boolean uploadFileSynchronous(String fileName, long fileSize, InputStream inputStream, Uploadable pkg, FileSavedNotifiable monitor)
	{
		// Same setup as the async path, but the uploader runs on the calling thread, so this
		// returns only after the copy and any completion handling.
		FTPClient ftp = new FTPClient();
		boolean worked = true;
		try
		{
			ftp.connect(getNoProtocolUploadUrl());

			if (!ftp.login(cloudDistributionPoint.getUsername(), cloudDistributionPoint.getPassword()))
			{
				worked = false;
				jamfLog.error("Could not login to FTP");
				monitor.fileSaveFailed(null, null);
			}
			else
			{
				// Set protocol to binary file transfer
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				ftp.enterLocalPassiveMode();
				ftp.changeWorkingDirectory(cloudDistributionPoint.getDirectory());

				jamfLog.debug("Transferring byte count: " + fileSize);

				AkamaiUpload upload = new AkamaiUpload(ftp, fileName);
				currentUploads.put(fileName, upload);
				PriorityRunnable r = new AkamaiUploader(this, upload, pkg, inputStream, monitor, fileSize);


				// Run this now
				r.run();
				jamfLog.debug("Upload returns");
			}
		}
		catch (Exception e)
		{
			pkg.setCloudException(e.getMessage());
			jamfLog.warn("FTP Upload Exception:" + e, e);
			monitor.fileSaveFailed(e, null);
		}
		return worked;
	}

	@Override
	public boolean cancelUpload(String filename)
	{
		// Drops the session of a registered upload and removes its entry. An unknown name is a
		// no-op, and true is returned either way.
		AkamaiUpload upload = currentUploads.get(filename);
		if (upload != null)
		{
			upload.cancelUpload();
		    currentUploads.remove(upload.getFileName());
		}
	    jamfLog.debug("Akamai upload cancelled");
	    return true;
	}

	@Override
	public boolean completeUpload(String filename)
	{
		// Reads the server's final reply, closes the session and removes the entry. The inventory
		// refresh is requested even when no upload is registered under the name.
		AkamaiUpload upload = currentUploads.get(filename);
		if (upload != null)
		{
			upload.completeUpload();
			currentUploads.remove(upload.getFileName());
		}
	    jamfLog.debug("Akamai upload completed");
	    
	    // Queue an inventory refresh
	    CloudDistributionPointHelper.getCloudDistributionPointObject().requestInventoryUpdate();
	    
	    return true;
	}

	/**
	 * @return the cdnURL
	 */
	@Override
	public String getCdnURL()
	{
		// Returns the plain download URL, not the directory-qualified value that initialize passes
		// to setCdnURL.
		return cloudDistributionPoint.getDownloadUrl();
	}

	@Override
	public String getTypeDisplay()
	{
		return "Akamai";
	}

	private String getNoProtocolUploadUrl()
	{
		String url = cloudDistributionPoint.getUploadUrl();
		try
		{
			if (url.startsWith("ftp:"))
			{
				url = url.substring(url.indexOf("//") + 2);
			}
		}
		catch (Exception e)
		{}
		jamfLog.debug("getNoProtocolUploadUrl: " + url);
		return url;
	}

	public static class AkamaiUpload implements CloudDistributionUpload
	{

		/**
		 * Session opened during setup and left connected in passive binary mode for the uploader
		 * to write through.
		 */
		private FTPClient ftp = null;

		private String filename = null;

		private double progress = 0;


		public AkamaiUpload(FTPClient ftp, String filename)
		{

			this.ftp = ftp;
			this.filename = filename;
		}

		@Override
		public String getFileName()
		{
			return filename;
		}

		@Override
		public double getProgress()
		{
			return progress;
		}

		@Override
		public boolean completeUpload()
		{
			if (ftp != null)
			{
				try
				{
					// completePendingCommand must follow a stream store to read the server's final
					// reply. The session is closed afterwards whatever the reply.
					ftp.completePendingCommand();
					ftp.logout();
					ftp.disconnect();
				}
				catch (Exception ignore)
				{}
			}
			return false;
		}

		@Override
		public boolean cancelUpload()
		{
			// Closes the connection directly, with no logout and no read of the pending reply.
			if (ftp != null && ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (Exception ignore)
				{}
			}
			return false;
		}

		public FTPClient getFtp()
		{
			return ftp;
		}

		@Override
		public int getId()
		{
			return -1;
		}
	}

	@Override
	public List<CloudDistributionUpload> getInProgressUploads()
	{
		// Builds a snapshot list; iterating the concurrent map tolerates entries removed by
		// workers meanwhile.
		List<CloudDistributionUpload> uploads = new ArrayList<CloudDistributionUpload>();
		for (Map.Entry<String, AkamaiUpload> e : currentUploads.entrySet())
		{
			uploads.add(e.getValue());
		}
		return uploads;
	}

	private static class AkamaiUploader extends PriorityRunnable
	{

		/**
		 * Streams inputStream to the upload's file over its open session. It updates pkg's
		 * percentage and completion flag and, once all bytes pass, ends the upload through
		 * akamai.completeUpload.
		 */
		private AkamaiUpload upload = null;

		private Akamai akamai = null;

		private Uploadable pkg = null;

		private InputStream inputStream = null;

		private FileSavedNotifiable monitor = null;

		private long fileSize = 0;


		public AkamaiUploader(Akamai akamai, AkamaiUpload upload, Uploadable pkg, InputStream inputStream, FileSavedNotifiable monitor, long fileSize)
		{
			this.akamai = akamai;
			this.upload = upload;
			this.pkg = pkg;
			this.inputStream = inputStream;
			this.monitor = monitor;
			this.fileSize = fileSize;
		}

		@Override
		public void run()
		{
			try
			{
				upload.getFtp().setSendBufferSize(0);
				upload.getFtp().setReceiveBufferSize(0);
				upload.getFtp().setBufferSize(0);
				// Opens the STOR data stream; completePendingCommand in completeUpload later reads
				// this command's final reply.
				final OutputStream os = upload.getFtp().storeFileStream(upload.getFileName());
				CopyStreamListener progressListener = new CopyStreamListener()
				{
					public void bytesTransferred(CopyStreamEvent event)
					{
						bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
					}

					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize)
					{
						// Fraction of the expected size sent so far; 512 of 2048 bytes gives 0.25,
						// which the next line reports as percent 25.
						double progress = ((double) totalBytesTransferred) / fileSize;
						jamfLog.debug("percentTransferred:" + progress);
						pkg.setCloudTransferPercentComplete(Math.round(100.0F * totalBytesTransferred / fileSize));
						// The completion flag turns true once the running total reaches fileSize,
						// so a stream that ends short never enters the completion branch.
						pkg.setCloudTransferComplete(totalBytesTransferred >= fileSize);

						if (pkg.isCloudTransferComplete())
						{
							try
							{
								// The data stream is closed before completeUpload because
								// completePendingCommand must only run after the transfer stream
								// is closed.
								os.close();
							}
							catch (IOException e)
							{}
							akamai.completeUpload(upload.getFileName());
							if (monitor != null)
							{
								monitor.fileSaved(null);
							}
						}

					}

				};
				try
				{
					// Copies in 1024-byte chunks, passing fileSize as the stream size so each
					// chunk reaches the progress listener.
					Util.copyStream(inputStream, os, 1024, fileSize, progressListener);
					if (monitor != null)
					{
						monitor.fileSaved(null);
					}
				}
				catch (Exception e)
				{
					jamfLog.debug("Threaded exception: " + e, e);
					pkg.setCloudException(e.getMessage());
					if (monitor != null) monitor.fileSaveFailed(e, null);
				}
				finally
				{
					try
					{
						// The output stream may already be closed by the listener; close errors
						// are ignored.
						os.close();
						inputStream.close();
					}
					catch (Exception ignore)
					{}
				}
			}
			catch (Exception e)
			{
				// Failures before the copy starts, such as opening the data stream, are recorded
				// only on pkg.
				pkg.setCloudException(e.getMessage());
				jamfLog.warn("FTP Upload Exception:" + e, e);
			}
		}
	}

	@Override
	public void performPostInventoryTasks()
	{}

	@Override
	protected Map<String, String> getParameters(DeployableFile obj)
	{
		// When secondary auth is required, returns token, expires, salt and a base64url hmac in
		// insertion order; otherwise null.
		if (this.cloudDistributionPoint.isSecondaryAuthRequired())
		{
			Map<String, String> params = new LinkedHashMap<String, String>();
			// The TTL is multiplied by 1000L, so it is treated as seconds and computed in long
			// arithmetic; a TTL of 300 sets expiry 300000 ms after now.
			AkamaiToken token = this.tokenSvc.createAkamiToken(obj.getDeployableFileName(), DateTime.now().plus(this.cloudDistributionPoint.getSecondaryAuthTtl() * 1000L).getMillis());
			params.put("token", token.getToken());
			params.put("expires", Long.toString(token.getExpires()));
			params.put("salt", token.getSalt());
			params.put("hmac", EncodingUtils.encodeBase64URLSafeString(token.getHmac()));
			return params;
		}
		else
		{
			return null;
		}
	}

	@Override
	public CloudDistributionPoint getCloudDistributionPoint()
	{
		return this.cloudDistributionPoint;
	}
	@Override
	public boolean deleteFile(String filename)
	{
		boolean success = true;
		// A blank name is rejected before any connection is made.
		if (StringUtils.isBlank(filename))
		{
			jamfLog.debug("Filename is blank. Skipping delete.");
			return false;
		}
		FTPClient client = new FTPClient();
		try
		{
			client.connect(getNoProtocolUploadUrl());
			// Success reflects only login and the absence of exceptions; the CWD and DELE replies
			// are not checked.
			if (!client.login(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword()))
			{
				success = false;
			}
			else
			{
				client.changeWorkingDirectory(getCloudDistributionPoint().getDirectory());
				client.deleteFile(filename);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error deleting file.", e);
			success = false;
		}
		finally
		{
			try
			{
				// Disconnect runs even when connect failed, and its IOException is logged rather
				// than thrown.
				client.disconnect();
			}
			catch (IOException e)
			{
				jamfLog.error("Error closing FTP connection", e);
			}
		}
		return success;
	}
}
