package com.pelreren.jss.fileupload;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Creates file items that report the bytes written into them to the upload's listener.
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory
{
	private final OutputStreamListener listener;

	/**
	 * @param sizeThreshold items up to this size stay in memory
	 * @param repository the folder larger items are written to
	 * @param listener told about the bytes written to every item
	 */
	public MonitoredDiskFileItemFactory( int sizeThreshold, File repository, OutputStreamListener listener )
	{
		super( sizeThreshold, repository );
		this.listener = listener;
	}

	@Override
	public FileItem createItem( String fieldName, String contentType, boolean isFormField, String fileName )
	{
		// Every item, form fields included, gets the same listener, so its count spans all parts
		// of the request. The threshold and repository are the factory's current settings.
		return new MonitoredDiskFileItem( fieldName, contentType, isFormField, fileName, getSizeThreshold(), getRepository(), listener );
	}
}
