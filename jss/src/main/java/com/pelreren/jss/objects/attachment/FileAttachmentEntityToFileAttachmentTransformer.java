/*
 * Converts a stored attachment record into a FileAttachment for the helper's read paths, copying
 * the id, file name, bytes and file type.
 */
package com.pelreren.jss.objects.attachment;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.FileAttachmentEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class FileAttachmentEntityToFileAttachmentTransformer implements Function<FileAttachmentEntity, FileAttachment>
{
	@Override
	@Nullable
	public FileAttachment apply(FileAttachmentEntity fileAttachmentEntity) 
	{
		// A null input gives a null result, so a lookup that found nothing passes straight
		// through.
		if(fileAttachmentEntity==null) return null;

		FileAttachment fileAttachment = new FileAttachment();

		Integer id = fileAttachmentEntity.getId();

		// A null id leaves the default -1, so the result reads as unsaved. The MIME type is not
		// set here and stays empty.
		if(id != null)
		{
			fileAttachment.setID(id);
		}

		fileAttachment.setName(fileAttachmentEntity.getFilename());
		fileAttachment.setFileContents(fileAttachmentEntity.getContents());
		fileAttachment.setFileType(fileAttachmentEntity.getFileType());
		return fileAttachment;
	}
}
