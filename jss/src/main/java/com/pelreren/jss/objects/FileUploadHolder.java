/*
 * Pairs an uploaded file item with its Uploadable target. upload() builds a
 * DistributionTechnologyFileUploader for the Uploadable and calls doUpload on it.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyFileUploader;

import org.apache.commons.fileupload.FileItem;

public class FileUploadHolder {

 private Uploadable uploadable;
 private FileItem fileItem;
 /**
  * The constructor sets this to false, and isUploading reports it.
  */
 private boolean uploading;



 public FileUploadHolder(FileItem fileItem, Uploadable uploadable) {
  super();
  this.uploadable = uploadable;
  this.fileItem = fileItem;
  this.uploading = false;
 }

 public void upload() {
  DistributionTechnologyFileUploader uploader = new DistributionTechnologyFileUploader(
    uploadable);
  uploader.doUpload();
 }

 public boolean isUploading() {
  return uploading;
 }

 public FileItem getFileItem() {
  return fileItem;
 }
}
