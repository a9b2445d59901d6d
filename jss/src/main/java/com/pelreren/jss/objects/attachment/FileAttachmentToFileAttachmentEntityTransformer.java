/*
 * Converts a FileAttachment into the entity that the repository saves and deletes, carrying the
 * id, file name, bytes and file type.
 */
package com.pelreren.jss.objects.attachment;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.FileAttachmentEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class FileAttachmentToFileAttachmentEntityTransformer implements Function<FileAttachment, FileAttachmentEntity>
{
    @Override
    @Nullable
    public FileAttachmentEntity apply( FileAttachment fileAttachment )
    {
        if( fileAttachment == null ) return null;

        Integer id = fileAttachment.getID( );
        // -1 marks an unsaved attachment, so it becomes a null id on the entity.
        id = id == -1 ? null : id;
        String filename = fileAttachment.getName( );
        // Goes through the lazy getter, so converting an attachment whose bytes are not loaded
        // fetches them by id first.
        byte[] contents = fileAttachment.getFileContents( );
        String fileType = fileAttachment.getFileType( );

        return new FileAttachmentEntity( id, filename, contents, fileType );
    }
}
