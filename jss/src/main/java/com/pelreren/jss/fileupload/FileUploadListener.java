package com.pelreren.jss.fileupload;

import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Counts the bytes of a multipart upload as they are written to their file items, into the
 * FileUploadStats that monitorUploadProgress.ajax reports from the session.
 */
public class FileUploadListener implements OutputStreamListener
{
	private static final Logger jamfLog = Logger.getLogger( FileUploadListener.class );

	private final FileUploadStats fileUploadStats;

	/**
	 * @param totalSize the length of the whole request
	 * @param session the session the stats are kept in
	 */
	public FileUploadListener( long totalSize, HttpSession session )
	{
		// The listener keeps this one stats object for its whole life, and UploadController stores
		// the same instance in the session, so updates made here show up there without storing it
		// again.
		fileUploadStats = new FileUploadStats();
		fileUploadStats.setTotalSize( totalSize );
		fileUploadStats.setSession( session );
	}

	public FileUploadStats getFileUploadStats()
	{
		return fileUploadStats;
	}

	@Override
	public void start()
	{
		// One listener serves every item of a request, so the count logged here is the running
		// total over all earlier items, form fields included.
		jamfLog.debug( "Upload item started; " + fileUploadStats.getBytesRead() + " of " + fileUploadStats.getTotalSize() + " bytes read so far" );
	}

	@Override
	public void bytesRead( int bytes )
	{
		// Only item content is counted, not multipart boundaries or part headers, so bytesRead
		// stays below a known totalSize.
		fileUploadStats.addBytesRead( bytes );
	}

	@Override
	public void error( String message )
	{
		// The last message wins and nothing else clears it, so a later successful write does not
		// undo a failure.
		fileUploadStats.setErrorMessage( message );
	}

	@Override
	public void done()
	{
		jamfLog.debug( "Upload item done; " + fileUploadStats.getBytesRead() + " of " + fileUploadStats.getTotalSize() + " bytes read so far" );
	}

	/**
	 * The state of one upload. It is processed once the target object has handled the file, and
	 * failed when a non-empty error message has been set; the redirect, the JavaScript call and its
	 * parameter tell the page what to do when the upload is complete.
	 */
	public static class FileUploadStats
	{
		/**
		 * Holds -1 when the request length is unknown.
		 */
		private long totalSize = 0;
		private long bytesRead = 0;
		private boolean processed = false;
		private String errorMessage = null;
		private String fileName = null;
		private String redirectWhenDone = null;
		private String runJavaScriptWhenDone = null;
		private String javascriptParameter = null;
		private String displayProcess = null;
		private HttpSession session = null;

		public long getTotalSize()
		{
			return totalSize;
		}

		public void setTotalSize( long totalSize )
		{
			this.totalSize = totalSize;
		}

		/**
		 * Progress requests read the byte count while the upload thread adds to it. The lock keeps
		 * those long reads and writes whole.
		 */
		public synchronized long getBytesRead()
		{
			return bytesRead;
		}

		public synchronized void addBytesRead( long bytes )
		{
			this.bytesRead += bytes;
		}

		public boolean isProcessed()
		{
			return processed;
		}

		public void setProcessed()
		{
			this.processed = true;
		}

		/**
		 * Both a null and an empty message count as not failed.
		 */
		public boolean isFailed()
		{
			return StringUtils.isNotEmpty( errorMessage );
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public void setErrorMessage( String errorMessage )
		{
			this.errorMessage = errorMessage;
		}

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName( String fileName )
		{
			this.fileName = fileName;
		}

		public String getRedirectWhenDone()
		{
			return redirectWhenDone;
		}

		public void setRedirectWhenDone( String redirectWhenDone )
		{
			this.redirectWhenDone = redirectWhenDone;
		}

		public String getRunJavaScriptWhenDone()
		{
			return runJavaScriptWhenDone;
		}

		public void setRunJavaScriptWhenDone( String runJavaScriptWhenDone )
		{
			this.runJavaScriptWhenDone = runJavaScriptWhenDone;
		}

		public String getJavascriptParameter()
		{
			return javascriptParameter;
		}

		public void setJavascriptParameter( String javascriptParameter )
		{
			this.javascriptParameter = javascriptParameter;
		}

		/**
		 * A progress text that replaces the byte count while the file is being processed.
		 */
		public String getDisplayProcess()
		{
			return displayProcess;
		}

		public void setDisplayProcess( String displayProcess )
		{
			this.displayProcess = displayProcess;
		}

		public HttpSession getSession()
		{
			return session;
		}

		public void setSession( HttpSession session )
		{
			this.session = session;
		}
	}
}
