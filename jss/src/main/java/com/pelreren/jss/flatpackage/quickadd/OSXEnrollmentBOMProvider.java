/*
 * Supplies the package's BOM as the raw bytes of a file bundled in the web application, or returns
 * null when the file cannot be read.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.BOMProvider;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class OSXEnrollmentBOMProvider extends BOMProvider {
	
	private static final Logger jamfLog = Logger.getLogger(OSXEnrollmentBOMProvider.class);

	protected byte[] getBytes() {
		
		byte[] output = null;
		try {
			String filePath = ServerUtils.getPathOfFile("WEB-INF/frontend/enrollment/osxenroll/Bom");		
			try (FileInputStream in = new FileInputStream(filePath)) {
				output = IOUtils.toByteArray(in);
			}
			
		} catch (Exception e) {
			
			// Any read failure is logged at debug level only, and the caller receives null.
			jamfLog.debug("Unable to read BOM for Flat Package", e);
		}
		
		return output;
	}

}
