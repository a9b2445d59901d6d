package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointFileInfo;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionUpload;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.AccessTokenDTO;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.AccessTokenType;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.BucketDTO;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClient;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClientFactory;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.DataUsageDTO;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.EndpointFileDTO;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Connects the cloud distribution point to a CCM endpoint. Uploads are tracked by file name in
 * currentUploads so they can be cancelled and their progress reported.
 */
public class CloudContentManager extends CloudDistributionPointConnection {

	private final static int MAX_UPLOAD_BYTES = 1024 * 1024; //1MB
	private final static Logger jamfLog = Logger.getLogger(CloudContentManager.class);
	private CloudDistributionPoint cloudDistributionPoint;
	private ConcurrentHashMap<String, CCMUpload> currentUploads = null;
	private CcmClientFactory clientFactory;
	private CcmClient client;

	public CloudContentManager(CloudDistributionPoint cloudDistributionPoint, CcmClientFactory ccmClientFactory) {
		//Assign factory and settings
		this.clientFactory = ccmClientFactory;
		this.cloudDistributionPoint = cloudDistributionPoint;
		//Initialize uploads map
		this.currentUploads = new ConcurrentHashMap<String, CCMUpload>();

		//Init client object with access tokens if present
		initClient();
	}

	public void setCurrentUploads(ConcurrentHashMap<String, CCMUpload> currentUploads) {
		this.currentUploads = currentUploads;
	}

	/**
	 * If the settings are null, client stays null. Callers that use client directly, such as
	 * getDirectoryListing and deleteFile, then fail with a NullPointerException.
	 */
	private void initClient() {
		if (cloudDistributionPoint != null) {
			CcmSettings settings = cloudDistributionPoint.getCcmSettings();
			if (settings != null) {
				// The authenticated client needs all four values: bucket ID, read, read/write and
				// renew tokens. If any is blank, the client gets only the URL and initialize()
				// must be run to bootstrap.
				if (StringUtils.isNotBlank(settings.getBucketId()) &&
					StringUtils.isNotBlank(settings.getReadToken()) &&
					StringUtils.isNotBlank(settings.getReadWriteToken()) &&
					StringUtils.isNotBlank(settings.getRenewToken())) {
					client = clientFactory.getClient(settings.getCcmUrl(), settings.getBucketId(), settings.getReadToken(), settings.getReadWriteToken(), settings.getRenewToken());
				} else {
					client = clientFactory.getClient(settings.getCcmUrl());
				}
			}
		}
	}

	public static class CCMUpload implements CloudDistributionUpload {
		private String fileName = null;
		private Future future = null;
		//fraction complete (0.0 - 1.0)
		private double progress = 0.0;

		public CCMUpload(String fileName, Future future) {
			this.fileName = fileName;
			this.future = future;
		}

		@Override
		public int getId() {
			// There is no numeric ID, so -1 is returned. Uploads are identified by file name.
			return -1;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public double getProgress() {
			return progress;
		}

		public void setProgress(double progress) {
			this.progress = progress;
		}

		@Override
		public boolean completeUpload() {
			// Nothing is left to finalise once every part is sent, so this always reports success.
			return true;
		}

		//cancel an in-progress upload
		@Override
		public boolean cancelUpload() {
			boolean output = true;
			if (future != null) {
				// The upload loop checks Thread.interrupted() before each chunk, so an
				// interrupting cancel stops it at the next chunk boundary.
				output = future.cancel(true);
			}
			return output;
		}
	}

	//Bootstrap the CCM by creating a bucket using the endpoint ID
	@Override
	public boolean initialize() {
		//Verify we have a valid client and saved settings
		if (client != null && cloudDistributionPoint != null) {
			CcmSettings settings = cloudDistributionPoint.getCcmSettings();
			ActivationCode activationCode = ActivationCodeHelper.getActivationCode();
			//Check if the bucketId is set before calling API
			if (StringUtils.isNotBlank(settings.getBucketId())) {
				//Update client ID and reinitialize
				client.setBucketId(settings.getBucketId());
				// A blank result is null, which means the API failed and the stored tokens stay
				// unchanged.
				List<AccessTokenDTO> tokens = client.reinitializeBucket(activationCode.getActivationCode());
				if (tokens == null) {
					// The API call to reinitialize endpoint failed
					return false;
				}
				//update settings without bucket ID
				updateTokens(settings, tokens);
			} else {
				//Bucket ID not set -- bootstrap from the endpoint ID
				BucketDTO bucket = client.initializeBucket(settings.getEndpointId(), activationCode.getActivationCode());
				if (bucket == null) {
					// The API call to create a bucket failed
					return false;
				}
				//Set bucket and access tokens
				settings.setBucketId(bucket.getBucketId());
				// The bucket ID is set before the tokens so that both are persisted together at
				// line 247.
				updateTokens(settings, bucket.getTokens());
			}
			cloudDistributionPoint.setCcmSettings(settings);
		} else {
			return false;
		}
		return true;
	}

	private void updateTokens(CcmSettings settings, List<AccessTokenDTO> tokens) {
		// Token types not listed below are ignored. If a type is missing from the list, its stored
		// token and expiry are left as they were.
		for (AccessTokenDTO token : tokens) {
			if (token.getType() == AccessTokenType.READ) {
				settings.setReadToken(token.getToken());
			}
			if (token.getType() == AccessTokenType.READWRITE) {
				settings.setReadWriteToken(token.getToken());
				settings.setReadWriteTokensExpires(token.getExpires());
			}
			if (token.getType() == AccessTokenType.RENEW) {
				settings.setRenewToken(token.getToken());
				settings.setRenewTokenExpires(token.getExpires());
			}
		}
	}

	@Override
	public boolean testConnection() {
		//Verify ALL of our tokens are valid before attempting a connection check
		if (client != null && cloudDistributionPoint != null) {
			// A file listing is attempted only after all three tokens validate. A null listing
			// counts as a failed connection.
			if (client.validateReadToken() && client.validateReadWriteToken() && client.validateRenewToken()) {
				//call is valid
				if (client.getAllFiles() != null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public List<CloudDistributionPointFileInfo> getDirectoryListing() {

		//get ALL files
		List<EndpointFileDTO> files = client.getAllFiles();
		if (files != null) {
			List<CloudDistributionPointFileInfo> retFiles = new ArrayList<CloudDistributionPointFileInfo>();
			for (EndpointFileDTO file : files) {
				CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
				fileInfo.setFilename(file.getFilename());
				fileInfo.setSize(file.getSize());
				// A missing modification time is recorded as epoch 0, not null.
				fileInfo.setLastModifiedEpoch(file.getLastModified() == null ? 0 : file.getLastModified().getMillis());
				fileInfo.setStatus(file.getStatus());
				fileInfo.setCheckSum(file.getMd5());
				retFiles.add(fileInfo);
			}
			return retFiles;
		} else {
			// Error retrieving all files
			return null;
		}
	}

	@Override
	public CloudDistributionPointFileInfo getFileInfo(String filename) {
		EndpointFileDTO file = client.getFileInfo(filename);
		if (file == null) {
			return null;
		} else {
			CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
			fileInfo.setFilename(file.getFilename());
			fileInfo.setSize(file.getSize());
			fileInfo.setLastModifiedEpoch(file.getLastModified() == null ? 0 : file.getLastModified().getMillis());
			fileInfo.setStatus(file.getStatus());
			fileInfo.setCheckSum(file.getMd5());
			return fileInfo;
		}
	}

	//build Runnable used for both sync and async
	private PriorityRunnable getPriorityRunnable(final String fileName,
												 final long fileSize, final InputStream inputStream, final Uploadable pkg,
												 final FileSavedNotifiable monitor) {
		PriorityRunnable r = new PriorityRunnable() {

			public void run() {
				long time = new Date().getTime();
				// The status row begins with its start and update times equal and 0 progress.
				CloudDistributionPoint.CloudUploadStatus cus = new CloudDistributionPoint.CloudUploadStatus(cloudDistributionPoint.getID(), fileName, time, time, 0);
				CloudDistributionPointHelper.createCloudUploadStatus(cus);
				if (pkg != null) {
					pkg.setCloudTransferComplete(false);
					pkg.setCloudTransferPercentComplete(0);
					pkg.setFileName(fileName);
				}
				//Initialize the percentage complete to 0
				if (monitor != null) {
					monitor.bytesSaved(0);
				}
				//The number of chunks is the size of the file divided by the max size of a chunk (1MB)
				long chunks = ((fileSize - 1) / MAX_UPLOAD_BYTES) + 1;
				long chunk = 0;
				int size = 0;
				byte[] buffer = new byte[MAX_UPLOAD_BYTES]; //Max chunk size is 1MB
				InputStream fileStream = null;
				long bytesUploaded = 0;
				EndpointFileDTO endpointFileDTO = null;

				// Tracked upload, used for progress reporting
				CCMUpload upload = currentUploads.get(fileName);

				//upload a file in chunks
				BufferedInputStream bi = new BufferedInputStream(inputStream);

				while (chunk < chunks) {
					//upload chunks until we are complete
					try {

						// The interrupt flag is cleared when checked, so cancelling does not leak
						// an interrupt back into the pool thread.
						if (Thread.interrupted()) {
							//Clear interrupt status and throw
							throw new InterruptedException();
						}

						//Read bytes up to the max number of bytes, buffer may contain less and acts as our empty indicator
						size = fillBuffer(bi, buffer);

						//Increment the bytes uploaded
						bytesUploaded += size;
						//fileStream needs to be re-created to ensure content size only contains what was actually read
						fileStream = new ByteArrayInputStream(buffer, 0, size);

						//save a part of the file
						endpointFileDTO = client.uploadFilePart(fileName, fileStream, size, chunk, chunks);

						//Report progress
						double percentComplete = (double) bytesUploaded / (double) fileSize;
						if (pkg != null) {
							pkg.setCloudTransferPercentComplete((int) (100 * percentComplete));
						}
						if (monitor != null) {
							monitor.bytesSaved(bytesUploaded);
						}

						if (upload != null) {
							upload.setProgress(percentComplete);
						}

						chunk++;

					} catch (IOException e) {
						jamfLog.warn("Error during upload of file " + fileName + " to CCM", e);
						if (pkg != null) {
							pkg.setCloudException(e.toString());
						}
						if (monitor != null) {
							monitor.fileSaveFailed(e, null);
						}
						// On error the tracking entry is removed. cancelUpload may also cancel
						// this thread's own future, but the code returns right away anyway.
						cancelUpload(fileName);
						return;
					} catch (InterruptedException e) {
						//stop thread without error
						return;
					}
				}

				// Success needs at least one part to be sent and the byte count to match fileSize
				// exactly. A stream that ends early, or a file that differs in size, is cancelled.
				if (endpointFileDTO != null && bytesUploaded == fileSize) {
					if (pkg != null) {
						pkg.setCloudTransferComplete(true);
					}
					if (monitor != null) {
						monitor.fileSaved(null);
					}
					completeUpload(fileName);
				} else {
					if (monitor != null) {
						monitor.fileSaveFailed(null, null);
					}
					cancelUpload(fileName);
				}
			}
		};
		return r;
	}

	/**
	 * Fills buff completely unless end of stream is reached. Returns the number of bytes read,
	 * which is 0 only at immediate end of stream. After 100 reads in a row that return 0 it gives
	 * up and returns what it has, so a stalled stream cannot spin forever.
	 */
	private static int fillBuffer(InputStream in, byte[] buff) throws IOException {
		int total = 0;
		int read;
		int end = buff.length;
		int retryCount = 0;

		do {
			read = in.read(buff, total, (end - total));
			if (read > 0) {
				retryCount = 0;
				total += read;
			}
			if (read == 0) {
				retryCount++;
			}
		} while (read != -1 && total != end && retryCount < 100);
		return total;
	}

	private CCMUpload getCCMUpload(String fileName) {
		return getCCMUpload(fileName, null);
	}

	private CCMUpload getCCMUpload(String fileName, Future future) {
		CCMUpload output = new CCMUpload(fileName, future);
		output.setProgress(0.0);
		return output;
	}

	@Override
	public boolean uploadFileAsync(final String fileName, final long fileSize,
								   final InputStream inputStream, final Uploadable pkg,
								   final FileSavedNotifiable monitor) {

		PriorityRunnable r = getPriorityRunnable(fileName, fileSize, inputStream, pkg, monitor);
		// The tracking entry is added after submit, so a very fast task may find no entry and
		// report no progress. A later put with the same file name replaces the earlier entry.
		Future future = ThreadPool.submit(r);
		// Add to a cancelable list
		currentUploads.put(fileName, getCCMUpload(fileName, future));
		return true;
	}

	@Override
	public boolean uploadFileSynchronous(String fileName, long fileSize,
										 InputStream inputStream, Uploadable pkg,
										 FileSavedNotifiable monitor) {
		PriorityRunnable r = getPriorityRunnable(fileName, fileSize, inputStream, pkg, monitor);
		// This runs on the caller's thread with no future, so the upload cannot be cancelled
		// through cancelUpload. pkg must not be null here because its result is read at line 479.
		currentUploads.put(fileName, getCCMUpload(fileName));
		r.run();
		return pkg.isCloudTransferComplete();
	}

	//cancels the tracked upload for fileName and stops tracking it
	@Override
	public boolean cancelUpload(String filename) {
		boolean result = false;

		CCMUpload upload = currentUploads.get(filename);
		if (upload != null) {
			// cancel the upload
			result = upload.cancelUpload();
			// The entry is removed even if cancel returns false, which happens when the task has
			// already finished.
			currentUploads.remove(filename);
		}

		jamfLog.debug("CCM upload cancelled");
		return result;
	}

	//completes the tracked upload for fileName and requests an inventory update
	@Override
	public boolean completeUpload(String filename) {
		boolean result = false;

		CCMUpload upload = currentUploads.get(filename);
		if (upload != null) {
			// complete the upload
			result = upload.completeUpload();
			currentUploads.remove(filename);
		}
		// An inventory update is requested even when no tracked upload was found, as with a
		// synchronous upload that was replaced.
		CloudDistributionPointHelper.getCloudDistributionPointObject().requestInventoryUpdate();
		jamfLog.debug("CCM upload completed");
		return result;
	}

	@Override
	public String getCdnURL() {
		return cloudDistributionPoint.getCcmSettings().getCcmUrl() + "/download/" + cloudDistributionPoint.getCcmSettings().getBucketId();
	}

	@Override
	public String getTypeDisplay() {
		return null;
	}

	@Override
	public boolean deleteFile(String filename) {
		return client.deleteFile(filename);
	}

	@Override
	public CloudDistributionPoint getCloudDistributionPoint() {
		return this.cloudDistributionPoint;
	}

	@Override
	protected Map<String, String> getParameters(DeployableFile obj) {
		//Map used to pass in parameters to our client.
		HashMap<String, String> hashMap = new HashMap<String, String>(1);
		//Pass in readtoken via params
		String readToken = cloudDistributionPoint.getCcmSettings().getReadToken();
		// CCM downloads authenticate with the read token passed as the "token" parameter.
		hashMap.put("token", readToken);
		return hashMap;
	}

	@Override
	public List<CloudDistributionUpload> getInProgressUploads() {
		List<CloudDistributionUpload> uploads = new ArrayList<CloudDistributionUpload>();
		Iterator<Entry<String, CCMUpload>> iter = currentUploads.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, CCMUpload> e = iter.next();
			uploads.add(e.getValue());
		}
		return uploads;
	}

	@Override
	public void performPostInventoryTasks() {
	}

	//Renews CCM access tokens, falling back to reinitializing the bucket
	public boolean renewTokens() {
		// The settings are read before the renewal so the new tokens can be merged into them and
		// saved in one step.
		CcmSettings settings = cloudDistributionPoint.getCcmSettings();
		//Init token array
		List<AccessTokenDTO> tokens = client.renewAccessTokens();
		if (tokens == null) {
			//try to reinitialize on failure
			tokens = client.reinitializeBucket(ActivationCodeHelper.getActivationCode().getActivationCode());
		}
		if (tokens != null) {
			//persist tokens to db
			updateTokens(settings, tokens);
			cloudDistributionPoint.setCcmSettings(settings);
			return true;
		}
		return false;
	}

	//Saves CCM usage statistics to the DB
	public void updateUsageStats() {
		//Retrieve approximate usage as of now
		DateTime now = DateTime.now();
		//get 30 days ago
		DateTime month = now.minusDays(30);
		//get one year ago
		DateTime year = now.minusYears(1);
		//get data usage from API
		DataUsageDTO monthData = client.getDataUsage(month, now);
		// Two separate calls are made over the same end time. The stats are saved only if both
		// succeed, so the month and year figures always share one timestamp.
		DataUsageDTO yearData = client.getDataUsage(year, now);
		if (monthData != null && yearData != null) {
			//get an existing CCMStats object to update
			CcmStats ccmStats = CcmStatsHelper.getInstance().getCcmStats();
			//load in 30 day data from API call
			ccmStats.setMonthUpCount(monthData.getUploadCount());
			ccmStats.setMonthUpBytes(monthData.getUploadSize());
			ccmStats.setMonthDownCount(monthData.getDownloadCount());
			ccmStats.setMonthDownBytes(monthData.getDownloadSize());
			//load in annual usage stats
			ccmStats.setYearUpCount(yearData.getUploadCount());
			ccmStats.setYearUpBytes(yearData.getUploadSize());
			ccmStats.setYearDownCount(yearData.getDownloadCount());
			ccmStats.setYearDownBytes(yearData.getDownloadSize());
			//update timestamp so we know when these stats were retrieved
			ccmStats.setTimeStamp(now);
			//save to DB
			CcmStatsHelper.getInstance().saveCcmStats(ccmStats);
		}
	}

	public boolean isJSSValidForCCM(String activationCode) {

		//check that we have valid client and existing endpoint uuid in settings
		if (client == null || StringUtils.isBlank(cloudDistributionPoint.getCcmSettings().getEndpointId())) {
			return false;
		} else {
			//Pass in the activation code
			return client.isCCMAllowed(activationCode);
		}
	}
}
