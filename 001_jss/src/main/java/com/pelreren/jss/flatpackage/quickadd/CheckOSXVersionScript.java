package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.PackageScript;

import java.nio.charset.Charset;

/**
 * Creates a checkOSXVersion.sh script
 */
public class CheckOSXVersionScript extends PackageScript
{
	/**
	 * Backslash-escaped so the shell compares the literal text "10.6.*" rather than treating the
	 * dot as special.
	 */
	private static final String MIN_VERSION = "10\\.6.*";

	public CheckOSXVersionScript()
	{
		super( "checkOSXVersion.sh", null );
		setContents( generateScript() );
	}

	/**
	 * Generates a script that exits 1 when the OS version compares below MIN_VERSION, 0 otherwise
	 */
	private byte[] generateScript()
	{
		String script = "";

		//shebang
		script += "#!/bin/sh\r\n";

		//grab the os version
		script += "version=$(sw_vers -productVersion)\r\n";
		script += "\r\n";

		//compare against the minimum version
		script += "if [[ $version < " + MIN_VERSION + " ]]; then\r\n";

		//exit 1
		script += "exit 1\r\n";

		//else
		script += "else\r\n";

		//exit 0
		script += "exit 0\r\n";

		//fi
		script += "fi\r\n";

		// Lines end in CRLF, and the text is encoded as UTF-8 for the package contents.
		byte[] scriptBytes = script.getBytes( Charset.forName( "UTF-8" ) );

		return scriptBytes;
	}
}
