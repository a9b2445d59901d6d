/*
 * Produces the installer Distribution XML placed at the root of the metapackage. It defines a
 * single choice that installs the package with id com.pelreren.osxenrollment from "#QuickAdd.pkg".
 * These have to match the folder name and identifier used by DEPFlatPackage. It also defines an
 * installation check that runs checkOSXVersion.sh before anything is installed.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.FlatPackageAlgorithmException;
import com.pelreren.flatpackage.FlatPackageXMLException;
import com.pelreren.flatpackage.PackageFile;
import com.pelreren.flatpackage.PackageItem;

import java.io.IOException;

public class DistributionFile extends PackageFile 
{	
	public DistributionFile() 
	{
		// Passes an empty child array, so the item is a plain file whose contents come only from
		// toByteArray.
		super("Distribution", new PackageItem[] {} );
	}
	
	@Override
	public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException 
	{
		// An exit code of exactly 1 from the script sets a Fatal result and returns false, which
		// blocks the install; any other exit code passes the check. allow-external-scripts="yes"
		// in the options is what lets system.run start the script.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
		"<installer-script minSpecVersion=\"1.000000\" authoringTool=\"com.apple.PackageMaker\" authoringToolVersion=\"3.0.4\" authoringToolBuild=\"179\">\r\n" +
		    "<title>QuickAdd</title>\r\n"+
		    "<background file=\"background\" alignment=\"left\" scaling=\"none\"/>\r\n" +
		    "<welcome file=\"Welcome\"/>\r\n" +
		    "<readme file=\"ReadMe\"/>\r\n" +
		    "<conclusion file=\"Conclusion\"/>\r\n" +
		    "<choices-outline>\r\n" +
		        "<line choice=\"quickaddpackagechoice\"/>\r\n" +
		    "</choices-outline>\r\n" +
		    "<choice id=\"quickaddpackagechoice\" title=\"Install QuickAdd Package\" description=\"Install the QuickAdd package.  Existing installation will be upgraded.\">\r\n" +
		        "<pkg-ref id=\"com.pelreren.osxenrollment\"/>\r\n" +
		    "</choice>\r\n" +
		    "<pkg-ref id=\"com.pelreren.osxenrollment\" auth=\"none\">#QuickAdd.pkg</pkg-ref>\r\n" +
		    "<options customize=\"never\" allow-external-scripts=\"yes\" rootVolumeOnly=\"true\"/>\r\n" +
		    "<installation-check script=\"check_osx_version();\"/>\r\n" +
		    "<script>\r\n" +
		    "<![CDATA[\r\n" +
		    	"\t\tfunction check_osx_version() {\r\n" +
		    	"\tvar exitCode = system.run(\'checkOSXVersion.sh\');\r\n" +
		    	"\tif( exitCode == 1) {\r\n" +
		    	"\t\tmy.result.title = \'OS X 10.6 or greater is required\';\r\n" +
		    	"\t\tmy.result.message = \'The Restrict re-enrollment to authorized users only option requires 10.6 or greater.\';\r\n" +
		    	"\t\tmy.result.type = \'Fatal\';\r\n" +
		    	"\t\treturn false;\r\n" +
		    	"\t}\r\n" +
		    	"\treturn true;\r\n" +
		    	"}\r\n" +
		    "]]>\r\n" +
		    "</script>\r\n" +
		"</installer-script>";
		
		
		// The text is rebuilt on every call and encoded with the platform default charset.
		return xml.getBytes();
	}
}
