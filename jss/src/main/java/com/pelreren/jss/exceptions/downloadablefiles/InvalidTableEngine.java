/*
 * The constructor argument becomes both the message and the extended message, while the title
 * stays a fixed table-engine error text.
 */
package com.pelreren.jss.exceptions.downloadablefiles;

public class InvalidTableEngine extends DownloadableFileException {

	private static final long serialVersionUID = 1L;
	
	public InvalidTableEngine(String innodb) {
		super(innodb);
	}

	@Override
	public String getLocalizedTitle() {
		return "An invalid table engine caused an error";
	}
	
}
