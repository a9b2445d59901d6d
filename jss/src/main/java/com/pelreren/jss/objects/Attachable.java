/*
 * Objects that hold a list of FileAttachment items, which can be read, cleared or added to.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.attachment.FileAttachment;

import java.util.List;

public interface Attachable
{
	public List<FileAttachment> getAttachments();

	public void clearAttachments();

	public void addAttachment(FileAttachment p);
}
