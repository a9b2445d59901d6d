/*
 * Connects a cloud distribution point to an S3 bucket, using the point's username and password as
 * the access key pair and its directory as the bucket name, and can put a CloudFront distribution
 * in front of the bucket. Each upload gets its own TransferManager, and a progress listener pushes
 * percentages to the package and saves status records through the helper no more than once per
 * interval. When an upload completes or fails, the listener removes it from the shared map of
 * in-progress uploads, which is keyed by file name. After inventory, the multipart uploads listed
 * on S3 are matched against the stored status records, and orphaned or stale ones are aborted.
 * Client URLs are built from the stored CDN URL and signed when the point asks for it.
 */
package com.pelreren.jss.objects.clouddistributionpoint.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.Aliases;
import com.amazonaws.services.cloudfront.model.CacheBehaviors;
import com.amazonaws.services.cloudfront.model.CloudFrontOriginAccessIdentity;
import com.amazonaws.services.cloudfront.model.CloudFrontOriginAccessIdentityConfig;
import com.amazonaws.services.cloudfront.model.CookiePreference;
import com.amazonaws.services.cloudfront.model.CreateCloudFrontOriginAccessIdentityRequest;
import com.amazonaws.services.cloudfront.model.CreateCloudFrontOriginAccessIdentityResult;
import com.amazonaws.services.cloudfront.model.CreateDistributionRequest;
import com.amazonaws.services.cloudfront.model.CreateDistributionResult;
import com.amazonaws.services.cloudfront.model.DefaultCacheBehavior;
import com.amazonaws.services.cloudfront.model.DistributionConfig;
import com.amazonaws.services.cloudfront.model.ForwardedValues;
import com.amazonaws.services.cloudfront.model.ItemSelection;
import com.amazonaws.services.cloudfront.model.LoggingConfig;
import com.amazonaws.services.cloudfront.model.Origin;
import com.amazonaws.services.cloudfront.model.Origins;
import com.amazonaws.services.cloudfront.model.S3OriginConfig;
import com.amazonaws.services.cloudfront.model.TrustedSigners;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetBucketPolicyRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointFileInfo;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionUpload;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTTPUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AmazonS3 extends CloudDistributionPointConnection
{
	private static Logger jamfLog = Logger.getLogger(AmazonS3.class);
	
	/**
	 * 1024*1024*1024 bytes, that is 1 GiB, is the size at which the TransferManager in uploadFile
	 * switches to a multipart upload.
	 */
	private static final int MULTIPART_THRESHOLD = 1024*1024*1024;
	/**
	 * 10 seconds as 10000 ms: the progress listener saves a status record only when more than this
	 * has passed since the record's last update epoch.
	 */
	private static final long INTERVAL_BETWEEN_UPLOAD_UPDATES = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
	/**
	 * 12 hours as 43200000 ms: a status record whose last update epoch is this old is treated as
	 * stalled by performPostInventoryTasks.
	 */
	private static final long MAX_TIME_BEFORE_ABORT = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);
	
	private CloudDistributionPoint cloudDistributionPoint = null;
	private int connectionTimeout = 5000;
	private AmazonS3ClientFactory amazonS3ClientFactory;
	
	/**
	 * Holds the uploads started by uploadFile, keyed by file name, so a second upload of the same
	 * name replaces the first entry. Entries are removed by completeUpload and cancelUpload, which
	 * the progress listener also calls, so the map is touched both by callers and by listener
	 * callbacks.
	 */
	private ConcurrentHashMap<String,AmazonUpload> currentUploads = null;
	
	/**
	 * Leaves the distribution point null, so setCloudDistributionPoint must be called before any
	 * method that reads the point's credentials or directory.
	 */
	public AmazonS3()
	{
		currentUploads = new ConcurrentHashMap<String,AmazonUpload>();
		amazonS3ClientFactory = new AmazonS3ClientFactory();
	}

	public AmazonS3(CloudDistributionPoint cloudDistributionPoint) {
		this.cloudDistributionPoint = cloudDistributionPoint;
		currentUploads = new ConcurrentHashMap<String,AmazonUpload>();
		
		amazonS3ClientFactory = new AmazonS3ClientFactory();
	}

	@Override
	public boolean testConnection()
	{

		// Success means only that the calls did not throw. A null client skips the probe and the
		// method still returns true.
		boolean worked = true;
		
		try
		{
		
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			if (s3Connection != null)
			{
				String bucketName = getCloudDistributionPoint().getDirectory();
				// The bucket location request serves as the connectivity probe. Its result is
				// ignored, and wrong credentials or a missing bucket show up as an exception.
				s3Connection.getBucketLocation(bucketName);
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("TestConnection AmazonS3 exception: " + e, e);
			worked = false;
		}
		
		return worked;
	}
		
	private static class MultipartUploadDetails
	{
		private Date startedOn = null;
		private String filename = null;
		private String uploadId = null;
		public MultipartUploadDetails(String filename, Date startedOn, String uploadId)
		{
			this.filename = filename;
			this.startedOn = startedOn;
			this.setUploadId(uploadId);
		}
		public String getFilename() {
			return filename;
		}
		public void setFilename(String filename) {
			this.filename = filename;
		}
		public Date getStartedOn() {
			return startedOn;
		}
		public void setStartedOn(Date startedOn) {
			this.startedOn = startedOn;
		}
		public String getUploadId() {
			return uploadId;
		}
		public void setUploadId(String uploadId) {
			this.uploadId = uploadId;
		}
		
	}
	
	/**
	 * Collects every multipart upload still open in the bucket, page by page. On an exception the
	 * error is logged and the details gathered so far are returned, so the list may be partial but
	 * is never null.
	 */
	private List<MultipartUploadDetails> getMultipartDetails()
	{
		List<MultipartUploadDetails> results = new ArrayList<MultipartUploadDetails>();
		
		try
		{
		
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			if (s3Connection != null)
			{
				String bucketName = getCloudDistributionPoint().getDirectory();
				ListMultipartUploadsRequest req = new ListMultipartUploadsRequest(bucketName);
				MultipartUploadListing mul = s3Connection.listMultipartUploads(req);
				while (mul != null)
				{
					List<MultipartUpload> uploads = mul.getMultipartUploads();
					for (MultipartUpload mu : uploads)				
					{
						Date startedOn = mu.getInitiated();
						String filename = mu.getKey();
						String uploadId = mu.getUploadId();
						results.add(new MultipartUploadDetails(filename, startedOn, uploadId));
				
					
					}
					// For a truncated listing, the next request carries both the next key marker
					// and the next upload id marker, so it resumes after the last upload seen,
					// even when several uploads share one key.
					if (mul.isTruncated())
					{
						req = new ListMultipartUploadsRequest(bucketName);
						req.setKeyMarker(mul.getNextKeyMarker());
						req.setUploadIdMarker(mul.getNextUploadIdMarker());
						mul = s3Connection.listMultipartUploads(req);
					}
					else
					{
						mul = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error retrieving multipart upload details", e);
		}
		
		return results;
	}

	@Override
	public boolean initialize()
	{
		// Creating the bucket and then checking that it exists means a bucket that could not be
		// made or reached gives false rather than true.
		boolean worked = true;

		try
		{
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			jamfLog.debug("s3Connection:" + s3Connection);
			s3Connection.createBucket(getCloudDistributionPoint().getDirectory());
			
			if(!s3Connection.doesBucketExist(getCloudDistributionPoint().getDirectory()))
			{
				worked = false;
			}
		}
		catch(Exception e)
		{
			jamfLog.debug("Initialize AmazonS3 exception: ", e);
			worked = false;
		}
		
		return worked;
	}
	
	/**
	 * Creates an origin access identity, a distribution whose S3 origin uses that identity, and
	 * then a bucket policy that lets the identity read objects. The result is false if any step
	 * fails. On success the distribution's domain is saved as the point's CDN URL with https.
	 */
	public boolean createDistribution()
	{
		boolean worked = true;
		
		try
		{
		
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			// With an empty key, the resource URL is the bucket's base URL. The domain and bucket
			// names below are cut out of it.
			String url = s3Connection.getResourceUrl(getCloudDistributionPoint().getDirectory(), "");
			
			AmazonCloudFrontClient cloudFrontClient = amazonS3ClientFactory.getAmazonCloudFrontClient(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			
			// create an oai and apply it to the bucket and create a distribution pointing to the bucket
			
			CloudFrontOriginAccessIdentityConfig oaiConfig = new CloudFrontOriginAccessIdentityConfig(UUID.randomUUID().toString()).withComment("JAMF JSS");
			// The identity's caller reference is a random UUID, so each call creates a new
			// identity and never matches an earlier request.
			CreateCloudFrontOriginAccessIdentityRequest createOAI = new CreateCloudFrontOriginAccessIdentityRequest(oaiConfig);
		
			CreateCloudFrontOriginAccessIdentityResult oaiResult = cloudFrontClient.createCloudFrontOriginAccessIdentity(createOAI);
			
			// build a domain name for the distribution and use the s3 bucket name for the origin
			CloudFrontOriginAccessIdentity oai = oaiResult.getCloudFrontOriginAccessIdentity();
	        String originAccessId = oai.getId();
			
			String domain = url.substring(url.indexOf("://") + 3, url.length() -1);
			String originId = "S3-" + domain.substring(0, domain.indexOf("."));
		
			DistributionConfig config = new DistributionConfig();
			config.setEnabled(true);
			S3OriginConfig s3OriginConfig = new S3OriginConfig().withOriginAccessIdentity("origin-access-identity/cloudfront/" + originAccessId);
			
			config.setOrigins(new Origins().withItems(new Origin()
				               .withDomainName(domain).withId(originId)
				               .withS3OriginConfig(s3OriginConfig)
				               .withOriginPath("")).withQuantity(1));
	
			config.setDefaultRootObject("");
			config.setLogging(new LoggingConfig().withEnabled(false));
			config.setComment("-");
			// The current time in milliseconds serves as the distribution's caller reference, so
			// two calls within the same millisecond would share one reference.
			config.setCallerReference("" + new Date().getTime());
			config.setCacheBehaviors(new CacheBehaviors().withQuantity(0));
			config.setAliases(new Aliases().withQuantity(0));
			// Replaces the logging config set a few lines above with one whose prefix, bucket and
			// cookie flag are filled in as empty or false.
			config.setLogging(new LoggingConfig().withEnabled(false).withPrefix("").withBucket("").withIncludeCookies(false));
			// The default behaviour must target the same origin id as the single origin. It
			// forwards no query string or cookies, uses no trusted signers and sets a minimum TTL
			// of 0.
			config.setDefaultCacheBehavior(new DefaultCacheBehavior()
				.withTargetOriginId(originId)
				.withMinTTL(0L)
				.withForwardedValues(new ForwardedValues().withQueryString(false).withCookies(new CookiePreference().withForward(ItemSelection.None)))
				.withTrustedSigners(new TrustedSigners().withEnabled(false).withQuantity(0))
				.withViewerProtocolPolicy("allow-all"));
			
			try
			{

				CreateDistributionResult result = cloudFrontClient.createDistribution(new CreateDistributionRequest(config));
				
				// save off CDN URL with https
				getCloudDistributionPoint().setCdnURL("https://" + result.getDistribution().getDomainName());
			}
			catch (Exception e)
			{
				jamfLog.debug("Amazon Cloudfront Distribution exception: ", e);
				worked = false;
				String bucket = url.substring(url.indexOf("://") + 3, url.indexOf("."));
				// attempt to delete the bucket
				s3Connection.deleteBucket(bucket);
			}
			
			// Runs whether or not the distribution was created, and sets worked to false when the
			// policy could not be applied.
			boolean oidReady = createOriginAccessPolicy(s3Connection, originAccessId);
			if(!oidReady)
			{
				jamfLog.error("Origin Access Identity " + originAccessId + " is not available");
				worked = false;
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("Amazon Cloudfront Distribution exception: ", e);
			worked = false;
		}
		
		return worked;
		
	}

	/**
	 * Builds a bucket policy that grants s3:GetObject on every key in the bucket to the given
	 * origin access identity, then tries to apply it. Each attempt sleeps 1000 ms first and there
	 * are at most 20 attempts, so about 20 seconds pass before the method gives up and returns
	 * false.
	 */
	private boolean createOriginAccessPolicy(AmazonS3Client s3Connection, String originAccessId)
	{

		int maxAttempts = 20;
		long waitTime = 1000L;
		int attempt = 0;
		boolean oidReady = false;

		String bucketName = getCloudDistributionPoint().getDirectory();
		String policyText = new StringBuilder()
				.append("{")
				.append("\t\"Version\":\"2008-10-17\",")
				.append("\t\"Id\":\"PolicyForCloudFrontPrivateContent\",")
				.append("\t\"Statement\":[{")
				.append("\t\t\t\"Sid\":\" Grant a CloudFront Origin Identity access to support private content\",")
				.append("\t\t\t\"Effect\":\"Allow\",")
				.append("\t\t\t\"Principal\":{")
				.append("\t\t\t\"AWS\":\"arn:aws:iam::cloudfront:user/CloudFront Origin Access Identity ").append(originAccessId).append("\"").append("\t\t\t},")
				.append("\t\t\t\"Action\":\"s3:GetObject\",")
				.append("\t\t\t\"Resource\":\"arn:aws:s3:::").append(bucketName).append("/*\"").append("\t\t}")
				.append("\t]").append("}").toString();

		try
		{
			// The post-increment lets attempt values 0 through 19 through, which gives exactly 20
			// tries. The loop stops at the first policy request that does not throw.
			while (!oidReady && attempt++ < maxAttempts) {
				Thread.sleep(waitTime);
				try
				{
					SetBucketPolicyRequest bucketPolicyRequest = new SetBucketPolicyRequest(bucketName, policyText);
					s3Connection.setBucketPolicy(bucketPolicyRequest);
					oidReady = true;
				}
				catch(AmazonServiceException e)
				{
					// Ignore these as a wait time is set and will retry the bucket set within that time.
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error encountered while trying to setup the origin access policy", e);
			oidReady = false;
		}

		return oidReady;
	}

	/**
	 * Walks every page of the bucket listing and makes one metadata request per object to fill in
	 * checksum, dates, MIME type and size. Any exception makes the method return null, not a
	 * partial list.
	 */
	@Override
	public List<CloudDistributionPointFileInfo> getDirectoryListing()
	{
		List<CloudDistributionPointFileInfo> list = new ArrayList<CloudDistributionPointFileInfo>();
		
		String bucketName = getCloudDistributionPoint().getDirectory();
		try
		{
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			ObjectListing objectList = s3Connection.listObjects(bucketName);
			while (objectList != null)
			{
				for (S3ObjectSummary s : objectList.getObjectSummaries())
				{
		
					CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
					list.add(fileInfo);
					ObjectMetadata object = s3Connection.getObjectMetadata(bucketName, s.getKey());
					fileInfo.setFilename(s.getKey());
					// Only an ETag that looks like a plain MD5 is kept as the checksum. Other
					// ETags give the empty string, as filterEtagForMD5 shows.
					fileInfo.setCheckSum(filterEtagForMD5(object.getETag()));
					
					Date lastModified = object.getLastModified();
					fileInfo.setLastModified(lastModified.toString());
					fileInfo.setLastModifiedEpoch(lastModified.getTime());
					fileInfo.setMimeType(object.getContentType());
					fileInfo.setSize(object.getContentLength());
						
					
				}
				
				if (objectList.isTruncated())
				{
					// listNextBatchOfObjects continues from the previous listing's marker until a
					// page is no longer truncated.
					objectList = s3Connection.listNextBatchOfObjects(objectList);
				}
				else
				{
					objectList = null;
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("getDirectoryListing AmazonS3 exception: " + e);
			return null;
		}
		
		return list;
	}
	
	
	/**
	 * Unlike the directory listing, the checksum here comes from the Content-MD5 metadata, not the
	 * ETag, and the URL is set but the last-modified epoch is not. If the metadata call throws,
	 * the info object is still returned with only the fields set before the failure, and never
	 * null.
	 */
	@Override
	public CloudDistributionPointFileInfo getFileInfo(String filename)
	{
		CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();

		String bucketName = getCloudDistributionPoint().getDirectory();
		try
		{
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint()
					.getUsername(), getCloudDistributionPoint().getPassword());
			ObjectMetadata object = s3Connection.getObjectMetadata(bucketName, filename);

				fileInfo.setFilename(filename);
				fileInfo.setCheckSum(object.getContentMD5());

				Date lastModified = object.getLastModified();
				fileInfo.setLastModified(lastModified.toString());
				fileInfo.setMimeType(object.getContentType());
				fileInfo.setSize(object.getContentLength());
				fileInfo.setUrl(s3Connection.getResourceUrl(bucketName, filename));

		}
		catch (Exception e)
		{
			jamfLog.debug("getFileInfo AmazonS3 exception: " + e, e);
		}
		
		return fileInfo;
	}

	@Override
	public CloudDistributionPoint getCloudDistributionPoint()
	{
		return cloudDistributionPoint;
	}

	public void setCloudDistributionPoint(CloudDistributionPoint cloudDistributionPoint) {
		this.cloudDistributionPoint = cloudDistributionPoint;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	@Override
	public boolean uploadFileAsync(String fileName, long fileSize, InputStream inputStream, Uploadable pkg, FileSavedNotifiable monitor)
	{
		ObjectMetadata objectMetaData = new ObjectMetadata();
		objectMetaData.setContentLength(fileSize);
		
		PutObjectRequest putObjectRequest = new PutObjectRequest(getCloudDistributionPoint().getDirectory(), fileName, inputStream, objectMetaData);
		return uploadFile(fileName, fileSize, putObjectRequest, pkg, monitor);
	}

	/**
	 * Creates a status record first, so its id can tag the AmazonUpload. It then starts the
	 * transfer on a new TransferManager and registers the upload in currentUploads. The listener
	 * carries on from there. On a start failure the monitor, if any, is told and false is
	 * returned.
	 */
	private boolean uploadFile(String fileName, long fileSize, PutObjectRequest putObjectRequest, Uploadable pkg, FileSavedNotifiable monitor) {
		
		boolean worked = true;
		
		AWSCredentials credentials = new BasicAWSCredentials(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
		TransferManager tx = new TransferManager(credentials);
		
		tx.getConfiguration().setMultipartUploadThreshold(MULTIPART_THRESHOLD);
		// Both epochs start at the current time and progress starts at 0. The id is read from the
		// record after the helper's create call.
		CloudDistributionPoint.CloudUploadStatus cus = new CloudDistributionPoint.CloudUploadStatus(getCloudDistributionPoint().getID(), fileName, new Date().getTime(), new Date().getTime(), 0);
		CloudDistributionPointHelper.createCloudUploadStatus(cus);
		AmazonUpload amazonUpload = new AmazonUpload(cus.getId(), tx, fileName, fileSize);
		try
		{
			ProgressListener progressListener = new AmazonProgressListener(this, amazonUpload, pkg, monitor, cus);
			// The canned ACL gives the bucket owner full control of the new object.
			PutObjectRequest request = putObjectRequest.withProgressListener(progressListener).withCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
			Upload upload = tx.upload(request);
			// The Upload is set only after tx.upload returns, and the listener ignores events
			// until it is set, because it reads bytes transferred from this Upload.
			amazonUpload.setUpload(upload);
			currentUploads.put(fileName, amazonUpload);
		}
		catch (Exception e)
		{
			jamfLog.debug("AmazonS3 upload exception: " + e, e);
			worked = false;
			if (monitor != null)
			{
				monitor.fileSaveFailed(e, null);
			}
		}
		return worked;
	}

	@Override
	public boolean uploadFileSynchronous(String fileName, long fileSize, InputStream inputStream, Uploadable pkg, FileSavedNotifiable monitor)
	{
		ObjectMetadata objectMetaData = new ObjectMetadata();
		objectMetaData.setContentLength(fileSize);
		
		PutObjectRequest putObjectRequest = new PutObjectRequest(getCloudDistributionPoint().getDirectory(), fileName, inputStream, objectMetaData);
		return uploadFile(fileName, fileSize, putObjectRequest, pkg, monitor);
	}

	
	@Override
	public boolean cancelUpload(String filename)
	{
		AmazonUpload upload = currentUploads.get(filename);
		return cancelUpload(upload);
	}
	
	/**
	 * A null upload is taken as nothing to cancel and gives true. Otherwise the result is whatever
	 * AmazonUpload.cancelUpload returns, and the entry is removed by its file name.
	 */
	public boolean cancelUpload(AmazonUpload upload)
	{
		boolean result = true;
		if (upload != null)
		{
			result = upload.cancelUpload();
			currentUploads.remove(upload.getFileName());
		}
		return result;
	}

	@Override
	public boolean completeUpload(String filename)
	{
		AmazonUpload upload = currentUploads.get(filename);
		return completeUpload(upload);
	}
	
	/**
	 * Always returns true and always asks for an inventory update, even when no upload was found
	 * for the name.
	 */
	public boolean completeUpload(AmazonUpload upload)
	{
		if (upload != null)
		{
			upload.completeUpload();
			currentUploads.remove(upload.getFileName());
		}
		CloudDistributionPointHelper.getCloudDistributionPointObject().requestInventoryUpdate();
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
		return "Amazon S3";
	}

	/**
	 * Blank names are refused with false before any client is made. Only an AmazonClientException
	 * from the delete is caught and turned into false.
	 */
	@Override
	public boolean deleteFile(String filename)
	{
		boolean success = true;

		if (StringUtils.isBlank(filename)) {
			jamfLog.debug("Filename is blank. Skipping delete.");
			return false;
		}

		AmazonS3Client client = amazonS3ClientFactory
				.getAmazonS3Client(getCloudDistributionPoint()
						.getUsername(), getCloudDistributionPoint().getPassword());
		String bucket = getCloudDistributionPoint().getDirectory();

		String key = filename;
		try {
			client.deleteObject(bucket, key);
		} catch (AmazonClientException e) {
			jamfLog.error("Error deleting object", e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Copies the map's current values into a new list, so callers can't change the registry
	 * through it.
	 */
	@Override
	public List<CloudDistributionUpload> getInProgressUploads()
	{
		List<CloudDistributionUpload> uploads = new ArrayList<CloudDistributionUpload>();
		for (Map.Entry<String, AmazonUpload> e : currentUploads.entrySet())
		{
			uploads.add(e.getValue());
		}
		return uploads;
	}
	
	/**
	 * Tracks one transfer: the status record id, the TransferManager that owns it, the Upload
	 * handle and the last computed fraction, which runs from 0 to 1 in normal cases.
	 */
	public static class AmazonUpload implements CloudDistributionUpload
	{
		private int id = -1;
		private Upload upload = null;
		private TransferManager tx = null;
		private String filename = null;
		private double progress = 0;
		private long fileSize = 0;
		
		public AmazonUpload(int id, TransferManager tx, String filename, long fileSize)
		{
			this.id = id;
			this.tx = tx;
			this.filename = filename;
			this.fileSize = fileSize;
		}
		
		@Override
		public int getId() {
			return id;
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
		public boolean completeUpload() {
			tx.shutdownNow();
			return false;
		}
		
		@Override
		public boolean cancelUpload() {
			tx.shutdownNow();
			return false;
		}
		
		public void setProgress(double progress)
		{
			this.progress = progress;
		}

		public Upload getUpload() {
			return upload;
		}

		public void setUpload(Upload upload) {
			this.upload = upload;
		}

		public long getFileSize() {
			return fileSize;
		}
	}
	
	/**
	 * Turns SDK progress events into package percentages, throttled status record updates and
	 * completion or failure handling. One listener is made per upload, and previousPercent exists
	 * only to limit debug logging to changes in the whole-number percent.
	 */
	private static class AmazonProgressListener implements ProgressListener
	{
		private AmazonUpload amazonUpload = null;
		private Uploadable pkg = null;
		private AmazonS3 s3 = null;
		private FileSavedNotifiable monitor = null;
		private CloudDistributionPoint.CloudUploadStatus cus = null;
		private int previousPercent = -1;

		public AmazonProgressListener(AmazonS3 s3, AmazonUpload amazonUpload, Uploadable pkg, FileSavedNotifiable monitor, CloudDistributionPoint.CloudUploadStatus cus)
		{
			this.s3 = s3;
			this.amazonUpload = amazonUpload;
			this.pkg = pkg;
			this.monitor = monitor;
			this.cus = cus;
			
		}
		
		@Override
		public void progressChanged(ProgressEvent progressEvent)
		{
			if (amazonUpload.getUpload() == null) return;
			long now = new Date().getTime();
			switch (progressEvent.getEventCode())
			{
				// Codes 0 and 2 are treated as byte-count updates. For example, 512 of 1024 bytes
				// gives a fraction of 0.5 and a rounded percent of 50.
				case 0:
				case 2:

					long bytesTransferred = amazonUpload.getUpload().getProgress().getBytesTransfered();
					double progress = (double)bytesTransferred / amazonUpload.getFileSize();
			
					amazonUpload.setProgress(progress);
					int integerPercent = Math.round(100f * bytesTransferred / amazonUpload.getFileSize());
					pkg.setCloudTransferPercentComplete(integerPercent);
			
					if (previousPercent != integerPercent)
					{
						jamfLog.debug("percentTransferred:" + progress);
						previousPercent = integerPercent;
					}
					
					// The record is saved only when its last update is more than
					// INTERVAL_BETWEEN_UPLOAD_UPDATES old. Updates at 3 s and 9 s after a save are
					// skipped, and one at 11 s is saved.
					if (cus.getLastUpdateEpoch() + INTERVAL_BETWEEN_UPLOAD_UPDATES < now)
					{
						cus.setLastUpdateEpoch(now);
						cus.setProgress(integerPercent);
						CloudDistributionPointHelper.updateCloudUploadStatus(cus);
					}
					
					break;
				// Code 4 is handled as success. The package is marked complete and completeUpload
				// shuts the manager down, removes the map entry and requests inventory. The status
				// record is then deleted.
				case 4:
					
					pkg.setCloudTransferComplete(true);
					s3.completeUpload(amazonUpload);
					if (monitor!=null)
					{
						monitor.fileSaved(null);
					}
					CloudDistributionPointHelper.deleteCloudUploadStatus(cus);
					break;
				// Code 8 is handled as failure, with a generic exception recorded on the package
				// and given to the monitor. The status record is not deleted here, so it stays
				// until performPostInventoryTasks finds it stale.
				case 8:
					AmazonClientException e = new AmazonClientException("Upload failed for unknown reasons");
					pkg.setCloudException(e.toString());
					pkg.setCloudTransferComplete(true);
					if (monitor!=null)
					{
						monitor.fileSaveFailed(e, null);
					}
					s3.cancelUpload(amazonUpload);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Accepts only exactly 32 hexadecimal characters. A null ETag, or one of any other form such
	 * as one with a dash and a part count, yields the empty string.
	 */
	private String filterEtagForMD5(String etag)
	{
		String md5 = "";

		if (etag != null && etag.length() == 32 && etag.matches("^[0-9A-Fa-f]+$"))
		{
			md5 = etag;
		}
		return md5;
	}
	
	/**
	 * Groups the bucket's open multipart uploads and the stored status records by file name.
	 * Multipart uploads with no status record are aborted. For names in both, the uploads are
	 * aborted and the records deleted only if no record was updated within MAX_TIME_BEFORE_ABORT.
	 * Records with no multipart upload are deleted once they are that old. Aborts run last, after
	 * all record deletions.
	 */
	@Override
	public void performPostInventoryTasks()
	{
		List<MultipartUploadDetails> multiparts = getMultipartDetails();
		List<CloudDistributionPoint.CloudUploadStatus> uploadStats = CloudDistributionPointHelper.getCloudUploadStatus();
		
		ImmutableListMultimap<String, MultipartUploadDetails> multipartsByName = Multimaps.index(multiparts, new Function<MultipartUploadDetails, String>() {
		@Override
			public String apply(MultipartUploadDetails input) {
				return input.getFilename();
			}
		});
		ImmutableListMultimap<String, CloudDistributionPoint.CloudUploadStatus> uploadStatsByName = Multimaps.index(uploadStats, new Function<CloudDistributionPoint.CloudUploadStatus, String>() {
			@Override
			public String apply(CloudDistributionPoint.CloudUploadStatus input) {
				return input.getFilename();
			}
		});
				
		Set<MultipartUploadDetails> toAbort = new HashSet<MultipartUploadDetails>();
		
		// A multipart upload with no status record of the same name is aborted at once, whatever
		// its age.
		for (String filename : multipartsByName.keySet())
		{
			if (!uploadStatsByName.containsKey(filename))
			{
				for (MultipartUploadDetails mud : multipartsByName.get(filename))
				{
					toAbort.add(mud);
				}
			}
		}
		
		long now = new Date().getTime();
		
		for (String filename: uploadStatsByName.keySet())
		{
			if (multipartsByName.containsKey(filename))
			{
				boolean inProgress = false;
				for (CloudDistributionPoint.CloudUploadStatus cus : uploadStatsByName.get(filename))
				{
					// One recent record is enough to keep the name. A record updated 13 hours ago
					// fails this test and one updated 11 hours ago passes it.
					if (cus.getLastUpdateEpoch() + MAX_TIME_BEFORE_ABORT >= now)
					{
						inProgress = true;
					}
				
				}
				if (!inProgress)
				{
					for (MultipartUploadDetails mud : multipartsByName.get(filename))
					{
						toAbort.add(mud);
					}
					for (CloudDistributionPoint.CloudUploadStatus cus : uploadStatsByName.get(filename))
					{
						CloudDistributionPointHelper.deleteCloudUploadStatus(cus);
					}
				}
			}
			else
			{
				for (CloudDistributionPoint.CloudUploadStatus cus : uploadStatsByName.get(filename))
				{
					// Deletion here includes records exactly MAX_TIME_BEFORE_ABORT old.
					if (cus.getLastUpdateEpoch() + MAX_TIME_BEFORE_ABORT <= now)
					{
						CloudDistributionPointHelper.deleteCloudUploadStatus(cus);
					}
				}
			}
		}	
		
		for (MultipartUploadDetails mud : toAbort)
		{
			abortMultipartUpload(mud);
		}
	}

	/**
	 * Aborts one multipart upload by bucket, key and upload id. Errors are logged and swallowed,
	 * so one failure does not stop the other aborts.
	 */
	private void abortMultipartUpload(MultipartUploadDetails mud)
	{
		try
		{
			AmazonS3Client s3Connection = amazonS3ClientFactory.getAmazonS3Client(getCloudDistributionPoint().getUsername(), getCloudDistributionPoint().getPassword());
			if (s3Connection != null)
			{
				String bucketName = getCloudDistributionPoint().getDirectory();
				String key = mud.getFilename();
				String uploadId = mud.getUploadId();
				
				jamfLog.debug("Attempting to abort multipart upload " + key + " started on " + mud.getStartedOn());
			
				AbortMultipartUploadRequest req = new AbortMultipartUploadRequest(bucketName, key, uploadId);
				s3Connection.abortMultipartUpload(req);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error aborting multipart upload", e);
		}
	}

	@Override
	public FileDistributionSource.FileSource getFileSource(DeployableFile file)
	{
		FileDistributionSource.FileSource fs = null;
		// Appends the URL-encoded file name and the query string built from getParameters, which
		// returns null here, to the CDN URL.
		String unsignedUrl = getCdnURL() + "/" + EncodingUtils.urlEncode(file.getDeployableFileName())+HTTPUtils.createParameterList(getParameters(file));
		String urlForClient = urlForClient(unsignedUrl);
		// The unsigned URL comes from string concatenation and cannot be null, so only a null from
		// the signer leaves this method returning null.
		if (urlForClient != null)
		{
			fs = new FileDistributionSource.FileSource();
			fs.fullUrl = urlForClient;
				
			fs.serverSettings = getServerSettings();
		}
		return fs;
	}
	
	/**
	 * Returns the signed URL when the point has URL signing turned on, and otherwise returns the
	 * unsigned URL unchanged.
	 */
	private String urlForClient(String unsignedUrl)
	{
		String urlForClient = null;
		if (getCloudDistributionPoint().isSignUrls())
		{
			urlForClient = AmazonUrlSigner.obtainSignedUrl(unsignedUrl, getCloudDistributionPoint());
		}
		else
		{
			urlForClient = unsignedUrl;
		}
		return urlForClient;

	}

	@Override
	protected Map<String,String> getParameters(DeployableFile obj)
	{
		return null;
	}
}
