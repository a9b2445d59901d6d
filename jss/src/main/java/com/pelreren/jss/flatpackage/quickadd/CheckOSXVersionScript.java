package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.PackageScript;

import java.nio.charset.Charset;

/**
 * Creates a checkOSXVersion.sh script
 */
public class CheckOSXVersionScript extends PackageScript
{
	/**
	 * The script compares each component of the version numerically against this one.
	 */
	private static final String MIN_VERSION = "10.6";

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
		script += "#!/bin/sh\n";

		//grab the os version
		script += "version=$(sw_vers -productVersion)\n";
		script += "\n";

		//compare against the minimum version
		script += "min=" + MIN_VERSION + "\n";
		script += "if [[ $(printf '%s\\n' \"$min\" \"$version\" | sort -t. -k1,1n -k2,2n -k3,3n | head -n 1) != \"$min\" ]]; then\n";

		//exit 1
		script += "exit 1\n";

		//else
		script += "else\n";

		//exit 0
		script += "exit 0\n";

		//fi
		script += "fi\n";

		// Lines end in LF, and the text is encoded as UTF-8 for the package contents.
		byte[] scriptBytes = script.getBytes( Charset.forName( "UTF-8" ) );

		return scriptBytes;
	}
}
