/*
 * Defines a source of student photos whose result, ImageRetrievalData, holds Base64 image text, a
 * user-facing error, or both, and can write itself into an XML response.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface EducationStudentPhotoRepository
{
    ImageRetrievalData getBase64EncodedImage (String url);

    /**
     * Immutable once built, and either field may be null.
     */
    class ImageRetrievalData
    {
        private final String image;
        private final String errorMsg;

        private ImageRetrievalData(String image, String errorMsg)
        {
            this.image = image;
            this.errorMsg = errorMsg;
        }

        /**
         * Adds a base64Image element when an image is present and an error entry under that same
         * name when a message is present, so a result holding both writes both.
         */
        public void addImageAndErrors(final Document xmldoc, final Element root)
        {
            if (image != null)
            {
                XMLUtils.addElementToDocument(xmldoc, root, "base64Image", image);
            }

            if (errorMsg != null)
            {
                XMLUtils.addErrorToXML(xmldoc, root, "base64Image", errorMsg);
            }
        }

        /**
         * True only when an image is present and no error is set.
         */
        public boolean retrievedImageWithoutError()
        {
            return null != image && null == errorMsg;
        }

        static Builder builder()
        {
            return new Builder();
        }

        static class Builder
        {
            private String image = null;
            private String errorMsg = null;

            Builder setImage(String image)
            {
                this.image = image;
                return this;
            }

            Builder setErrorMsg(String errorMsg)
            {
                this.errorMsg = errorMsg;
                return this;
            }

            public ImageRetrievalData build()
            {
                return new ImageRetrievalData(image, errorMsg);
            }
        }
    }
}
