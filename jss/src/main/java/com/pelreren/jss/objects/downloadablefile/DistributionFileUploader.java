/*
 * Servlet that receives a distribution file in the body of a POST and attaches it to an eBook,
 * app, package or script. doPost authenticates the caller, reads the file type, object id, file
 * name and destination from request headers, and gets or creates the owning object through the
 * resolver. Script bodies are buffered and saved as the script's text. Other files are either
 * streamed straight into an upload task or buffered to temp storage and handed to a pool thread.
 * An MD5 is computed while the body is read, and an XML UploadResponse is written at the end of
 * every request, including after errors.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.auth.JAMFHttpBasicAuthentication;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseWriteException;
import com.pelreren.jss.exceptions.downloadablefiles.FileNameUsedException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidTableEngine;
import com.pelreren.jss.exceptions.operations.DistributionTechnologyFileUploadException;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointType;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileCapable;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyFileUploader;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.Util;
import org.apache.log4j.Logger;
import org.apache.tika.io.IOUtils;

public class DistributionFileUploader extends HttpServlet {
	private static final Logger jamfLog =Logger.getLogger(DistributionFileUploader.class);

	private static final long serialVersionUID = 1L;
	private static final String FILE_TYPE_HEADER = "FILE_TYPE";
	private static final String OBJECT_ID_HEADER = "OBJECT_ID";
	private static final String FILE_NAME_HEADER = "FILE_NAME";
	private static final String DESTINATION_HEADER = "DESTINATION";

	/**
	 * Built once for the class; initContext logs the error and returns null when JAXB setup fails.
	 */
	private static JAXBContext ctx = initContext();

	private static JAXBContext initContext() {
		try {
			return JAXBContext.newInstance(UploadResponse.class);
		} catch (JAXBException e) {
			jamfLog.error("Error initializing upload response JAXB context",e);
			return null;
		}
	}
	// dependencies
	private DistributionFileCRUDObjectResolver crudObjectResolver = new DistributionFileCRUDObjectResolver();

	/**
	 * Supplies the task that moves file content to the chosen destination, for both the sync and
	 * the async path.
	 */
	private FileUploadTaskFactory uploadTaskFactory = new FileUploadTaskFactory();

	@Override
	protected void doPost(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {

		// Must come before any read of the request body for the encoding to apply.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		// Filled in along every path and written to the client by sendResponse in the finally
		// block, whatever the outcome.
		UploadResponse uploadResponse = new UploadResponse();
		String fileName = null;
		// Declared outside the try so handleError can delete any temp copy made before a failure.
		UploadableFileSource uploadableFileSource = null;
		try {
			// try to authorize the user
			JAMFHttpBasicAuthentication basicAuth = new JAMFHttpBasicAuthentication(
			        request);
			Account u = basicAuth.getUser();
			// A null account means basic authentication failed; the client gets 401 with the
			// default response body.
			if (u != null) {
				// Get the request headers which tell us if the file should be
				// uploaded to JDS, Cloud
				// and which type of object it is
				DistributionServerFileType fileType = getFileType(request);
				// NONE comes from a missing or non-numeric FILE_TYPE header and is answered with
				// 400.
				if (fileType != DistributionServerFileType.NONE) {
					int objectID = getObjectID(request);
					fileName = getFileName(request);
					if (!StringUtils.isBlank(fileName)) {
						FileDestination fileDestination = getDestination(request);
						// Scripts are stored on the object itself, so only they may go on without
						// a destination; any other type fails here and ends as a 500 through
						// handleError.
						if (fileDestination == null
						        && fileType != DistributionServerFileType.SCRIPT) {
						    jamfLog.warn("No FileDestination found");
							throw new DistributionTechnologyFileUploadException(
							        "No FileDestination found");
						}

						// get the CRUDObject the file is being uploaded for
						CRUDObject object = crudObjectResolver.getCRUDObject(
						        fileType, objectID, fileName, u);
						// The resolver returns null when the object can be neither found nor
						// created, and that is answered with 403.
						if (object != null) {
							// make sure we have permission to update the object
							// and that its value valid.
							uploadResponse.setId(object.getID());
							// wrap the requests InputStream in a
							// DigestInputStream to calculate the MD5 as it is
							// uploaded
							MessageDigest digest;
							try {
								// MD5 is one of the digests every Java platform must support, so
								// this exception is not expected.
								digest = MessageDigest.getInstance("MD5");
							} catch (NoSuchAlgorithmException e) {
								throw new RuntimeException(e);
							}
							DigestInputStream requestFileContents;
							try {
								// The digest is updated as bytes pass through, so digest() gives
								// the whole file's MD5 only after the body has been fully read;
								// each branch below calls it after the copy or upload that
								// consumes the stream.
								requestFileContents = new DigestInputStream(
								        request.getInputStream(), digest);
							} catch (Exception e) {
								jamfLog.error("Error loading file",e);
								throw new DistributionTechnologyFileUploadException(
								        e.toString());
							}

							// Scripts are buffered first because their whole contents are read
							// back as text before being stored.
							if (fileType == DistributionServerFileType.SCRIPT) {
								// Script on server
								//
								// upload the file to OS
								uploadableFileSource = copyToTempFolder(
								        requestFileContents, fileName,
								        uploadResponse);
								// upload the local file to the DataSource
								uploadScript(uploadableFileSource, object, u,
								        uploadResponse);
								uploadResponse
								        .setMd5(EncodingUtils.hexEncode(digest
								                .digest()));
							} else {
								// Any stored copy under the same name is deleted, and pending add
								// commands for this object are dropped, before the new content is
								// uploaded.
								DownloadableFile.deleteFile(fileName);
								// only remove the file if were sure its going
								// to be replaced.
								if (object instanceof Uploadable) {
									DistributionServerCommandQueue.removePendingAddCommands(
									        object.getID(),
									        ((Uploadable) object).getFileType());
								}
								// binary on remote server
								String md5;
								// Every destination except Cloud backed by an enabled
								// CloudContentManager point is buffered first and then uploaded on
								// a pool thread.
								if (shouldUploadAsync(fileDestination)) {
									// upload the file to OS
									uploadableFileSource = copyToTempFolder(
									        requestFileContents, fileName,
									        uploadResponse);
									// copyToTempFolder reports a failed or partial copy through
									// the response instead of throwing, so the flag is checked
									// here before any task is queued.
									if (!uploadResponse.isSuccessful()) {
										throw new DistributionTechnologyFileUploadException(
										        "The transfer to the JSS failed");
									}
									// upload the local file to the DataSource
									md5 = EncodingUtils.hexEncode(digest
									        .digest());
									// The task reads the temp copy rather than the request, since
									// it runs on a pool thread after this request may have
									// finished.
									uploadAsync(uploadableFileSource, fileName,
									        object, fileDestination, fileType);
								} else {
									// upload directly to DataSource
									long contentLength = Long
									        .parseLong(request
									                .getHeader("Content-Length"));
									uploadableFileSource = new RequestStreamFileSource(
									        requestFileContents, contentLength);
									// The task runs on this thread and consumes the request body,
									// which is why the digest is read only afterwards.
									uploadSync(uploadableFileSource, fileName,
									        object, fileDestination, fileType);
									md5 = EncodingUtils.hexEncode(digest
									        .digest());
									uploadResponse.setReceivedSize(contentLength);
								}
								// Save the MD5 on the UploadResponse.
								// In some cases the file
								// upload might have already been handled
								// (pre-existing file)
								uploadResponse.setMd5(md5);
								// On success only DistributionServerFileCapable objects get their
								// stored MD5 and size updated. The size is the Content-Length
								// value on the sync path and the number of bytes copied to temp
								// storage on the async path.
								if (!uploadResponse.isSuccessful()) {
									throw new DistributionTechnologyFileUploadException(
									        "The transfer to the JSS failed");
								} else if (object instanceof DistributionServerFileCapable) {
									// update the CRUDObjects MD5 if its a
									// DistributionServerFileCapable
									((DistributionServerFileCapable) object)
									        .setMD5(md5);
									((DistributionServerFileCapable) object)
									        .setSize(String
									                .valueOf(uploadResponse
									                        .getReceivedSize()));
									object.update(u);
								}
							}
						} else {
						    jamfLog.warn("Bad permissions");
							response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						}
					} else {
					    jamfLog.warn("No file name specified");
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					}
				} else {
				    jamfLog.warn("No file type specified");
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
			} else {
			    jamfLog.warn("Could not find a user");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} catch (Exception e) {
			handleError(e, response, uploadResponse, fileName,
			        uploadableFileSource);
		} finally {
			sendResponse(uploadResponse, response);
		}

	}

	/**
	 * Builds the upload task and runs it at once on the request thread; nothing happens unless the
	 * source exists and the object is a DeployableFile.
	 */
	private void uploadSync(UploadableFileSource uploadableFileSource,
	        String fileName, CRUDObject object, FileDestination fileDestination,
	        DistributionServerFileType fileType)
	        throws DistributionTechnologyFileUploadException,
	        InvalidTableEngine, FileNameUsedException, DatabaseWriteException {
		if (uploadableFileSource != null
		        && object instanceof DeployableFile) {
			DeployableFile df = (DeployableFile) object;
			PriorityRunnable pr = uploadTaskFactory.getUploadTask(
			        fileDestination, uploadableFileSource, df, fileType,
			        object.getID(), fileName);
			pr.run();
		}

	}

	/**
	 * Example: Cloud with an enabled CloudContentManager point gives false, which means a direct
	 * upload; Cloud with any other point type, or JDS, gives true.
	 */
	private boolean shouldUploadAsync(FileDestination dest) {
		if (dest == FileDestination.Cloud
		        && CloudDistributionPointHelper.isCloudDistributionPointEnabled()
		        && CloudDistributionPointHelper.getCloudDistributionPointObject()
		                .getType() == CloudDistributionPointType.CloudContentManager) {
			return false;
		}
		return true;
	}

	/**
	 * Submits the same task as uploadSync to the thread pool, so doPost can respond before the
	 * transfer ends; a null task is skipped.
	 */
	private void uploadAsync(UploadableFileSource dfus,
	        String fileName, CRUDObject object, FileDestination fileDestination,
	        DistributionServerFileType fileType) throws DatabaseWriteException,
	        FileNameUsedException, InvalidTableEngine,
	        DistributionTechnologyFileUploadException {

		if (dfus != null && object instanceof DeployableFile) {
			DeployableFile df = (DeployableFile) object;
			PriorityRunnable pr = uploadTaskFactory.getUploadTask(
			        fileDestination, dfus, df, fileType, object.getID(),
			        fileName);
			if (pr != null) {
				ThreadPool.submit(pr);
			}
		}
	}

	/**
	 * Copies the request body into a DeferredFileUploadStream, which keeps it in memory below
	 * FileUtils.DEFAULT_SIZE_THRESHOLD and in a temp file named after the upload beyond it.
	 * Failures are recorded on the response rather than thrown, and the stream is returned anyway,
	 * whether partly filled or null.
	 */
	private DeferredFileUploadStream copyToTempFolder(
	        InputStream requestFileContents, String fileName,
	        UploadResponse uploadResponse) {
		DeferredFileUploadStream dfus = null;
		try {

			dfus = new DeferredFileUploadStream(FileUtils.DEFAULT_SIZE_THRESHOLD,
			        FileUtils.createTempFile(fileName));

			// copyStream returns the total byte count, which is recorded as the received size; a
			// CopyStreamException carries the count transferred before the failure.
			uploadResponse.setReceivedSize(Util.copyStream(
			        requestFileContents, dfus, 1024));
		} catch (CopyStreamException e) {
			jamfLog.error("Error streaming file to OS",e.getIOException());
			uploadResponse.setReceivedSize(e.getTotalBytesTransferred());
			uploadResponse.setSuccessful(false);
			uploadResponse.setMessage(e.toString());
		} catch (IOException e) {
			jamfLog.error("Error creating temp file",e);
			// shouldn't really get here ever
			uploadResponse.setSuccessful(false);
			uploadResponse.setMessage(e.toString());
		} finally {
			// Closed here so all written bytes are in memory or flushed to the temp file before
			// getInputStream reads them back; closing does not delete the temp file.
			IOUtils.closeQuietly(dfus);
			if (jamfLog.isDebugEnabled() && dfus != null
			        && dfus.isThresholdExceeded())
				jamfLog.debug(
				        "Uploaded file was streamed to file system. Location: "
				                + dfus.getFile().getAbsolutePath());
		}
		return dfus;
	}

	/**
	 * Reads the buffered body back as UTF-8 text and stores it as the script's contents, relying
	 * on the resolver having returned a Script for the SCRIPT file type.
	 */
	private void uploadScript(UploadableFileSource dfus,
	        CRUDObject object, Account u, UploadResponse uploadResponse)
	        throws DistributionTechnologyFileUploadException, IOException {

		if (dfus != null) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(dfus.getInputStream(), writer, "UTF-8");
			String contentString = writer.toString();
			// A failed copy in copyToTempFolder sets successful to false, so partial text is
			// rejected here.
			if (!uploadResponse.isSuccessful()) {
				throw new DistributionTechnologyFileUploadException(
				        "The transfer to the JSS failed");
			} else if (StringUtils.isBlank(contentString)) {
				throw new DistributionTechnologyFileUploadException(
				        "Script had no contents.");
			} else {
				Script script = (Script) object;
				script.setScriptContents(contentString);
				script.update(u);
				uploadResponse.setId(script.getID());
				uploadResponse.setSuccessful(true);
			}

			// Temp storage is released here only after the script is stored; when an exception is
			// thrown, handleError cleans it up instead.
			dfus.cleanupQuietly();
		}

	}

	/**
	 * Turns any failure in doPost into a 500 status, an unsuccessful response carrying the error
	 * text, a logged error and a failure email, and deletes the temp copy if one was made. The
	 * response body is sent afterwards by the finally block in doPost.
	 */
	private void handleError(Exception e, HttpServletResponse response,
	        UploadResponse uploadResponse, String fileName,
	        UploadableFileSource dfus) {
		String errorMsg = "Error uploading file to the JSS";
		// set 500 server error status
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		uploadResponse.setSuccessful(false);
		// add the error to the response
		if (e instanceof DistributionTechnologyFileUploadException) {
			// DistributionTechnologyFileUploadException supplies an extended message, which is
			// used both for the client message and for the log.
			uploadResponse.setMessage(errorMsg
			        + ":"
			        + ((DistributionTechnologyFileUploadException) e)
			                .getExtendedMessage());
			jamfLog.error(((DistributionTechnologyFileUploadException) e)
			        .getExtendedMessage(), e);
		} else {
			uploadResponse.setMessage(errorMsg + ":" + e);
			jamfLog.error(errorMsg, e);
		}
		String emailFileName = fileName;
		// The email names the file Unknown when the failure happened before a file name was read.
		if (StringUtils.isBlank(emailFileName)) {
			emailFileName = "Unknown";
		}
		// send failure email
		DistributionTechnologyFileUploader.sendFailureEmail(emailFileName,
		        e.getLocalizedMessage());
		//Delete the temp file
		if (dfus != null)
			dfus.cleanupQuietly();
	}

	/**
	 * Narrows Both to what is configured. Example: Both with the cloud point disabled and
	 * distribution points present gives JDS; cloud enabled with no distribution points gives
	 * Cloud; cloud disabled with no distribution points gives null. A missing or non-numeric
	 * header throws NumberFormatException, which doPost turns into a 500.
	 */
	private FileDestination getDestination(HttpServletRequest request) {
		FileDestination fd = FileDestination.fromValue(Integer
		        .parseInt(request.getHeader(DESTINATION_HEADER)));

		if (fd == FileDestination.Both) {
			if (!CloudDistributionPointHelper.isCloudDistributionPointEnabled()) {
				fd = FileDestination.JDS;
			}
			if (!DistributionServerHelper.haveDistributionPoints()) {
				if (fd == FileDestination.Both) {
					fd = FileDestination.Cloud;
				} else {
					fd = null;
				}
			}
		}
		return fd;
	}

	private DistributionServerFileType getFileType(HttpServletRequest request) {
		try {
			int i = Integer.parseInt(request.getHeader(FILE_TYPE_HEADER));
			return DistributionServerFileType.getTypeForValue(i);
		} catch (NumberFormatException e) {
			return DistributionServerFileType.NONE;
		}
	}

	/**
	 * -1 stands for a missing or non-numeric OBJECT_ID header, and the resolver then creates a new
	 * object unless one with that id exists.
	 */
	private int getObjectID(HttpServletRequest request) {
		try {
			int i = Integer.parseInt(request.getHeader(OBJECT_ID_HEADER));
			return i;
		} catch (NumberFormatException e) {
			// dosen't have a known object id
			return -1;
		}
	}

	/**
	 * The header value is URL-decoded as UTF-8, so percent escapes and plus signs are turned back
	 * into characters; for example My%20File+1.pkg becomes My File 1.pkg.
	 */
	private String getFileName(HttpServletRequest request) throws DistributionTechnologyFileUploadException {
		try {
	        return URLDecoder.decode(request.getHeader(FILE_NAME_HEADER), "UTF-8");
        } catch (UnsupportedEncodingException e) {
	        throw new DistributionTechnologyFileUploadException("Filename could not be decoded");
        }
	}

	/**
	 * Marshals the UploadResponse as XML onto the servlet output stream and closes the stream.
	 * Marshalling and write errors are only logged, since the status has already been set.
	 */
	private void sendResponse(UploadResponse resp,
	        HttpServletResponse httpResponse) {
		try {
			Marshaller m = ctx.createMarshaller();
			m.marshal(resp, httpResponse.getOutputStream());
			httpResponse.getOutputStream().close();
		} catch (JAXBException e) {
			jamfLog.error("Error marshalling response to stream for Upload",e);
		} catch (IOException e) {
			jamfLog.error("Error writing response to response stream.",e);
		}
	}

}
