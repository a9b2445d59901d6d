/*
 * Holds descriptive strings for one application record, with platform defaulting to "mac" and
 * every other platform value handled as Windows. The setters store values as given, while several
 * getters work values out instead of returning them unchanged. The executable name and folder are
 * cut from path, and the type label comes from type on mac but from permissions on Windows. The
 * size string is parsed into bytes and then reformatted. A path comparator and sortByPath order
 * lists by path, ignoring case.
 */
package com.pelreren.jss.objects.packages;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Application

{

	private String name = "";
	private String path = "";
	private String version = "";
	private String registeredTo = "";
	private String company = "";
	private String serial1 = "";
	private String serial2 = "";
	private String size = "";
	private String copyright = "";
	private String modificationDate = "";
	private String bundleID = "";
	private String permissions = "";
	/**
	 * Defaults to the mac type code, so getType reports "APPL" on mac until setType changes it.
	 */
	private String type = "APPL";
	private String fileVersion = "";
	private String productName = "";
	/**
	 * Any value other than exactly "mac" (case-sensitive) sends getExecutableName, getPathOnly and
	 * getType down their Windows branches.
	 */
	private String platform = "mac";

	private boolean hidden = false;

	public Application()
	{
	}

	public void setPlatform(String s)
	{
		platform = s;
	}

	public void setType(String s)
	{
		type = s;
	}

	public void setFileVersion(String s)
	{
		fileVersion = s;
	}

	public void setProductName(String s)
	{
		productName = s;
	}

	public void setName(String s)
	{
		name = s;
	}

	public void setPath(String s)
	{
		path = s;
	}

	public void setVersion(String s)
	{
		version = s;
	}

	public void setHidden(boolean b)
	{
		hidden = b;
	}

	public void setRegisteredTo(String s)
	{
		registeredTo = s;
	}

	public void setCompany(String s)
	{
		company = s;
	}

	public void setSerial1(String s)
	{
		serial1 = s;
	}

	public void setSerial2(String s)
	{
		serial2 = s;
	}

	public void setSize(String s)
	{
		size = s;
	}

	public void setCopyright(String s)
	{
		copyright = s;
	}

	public void setModificationDate(String s)
	{
		modificationDate = s;
	}

	public void setBundleID(String s)
	{
		bundleID = s;
	}

	public void setPermissions(String s)
	{
		permissions = s;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * On Windows the name is whatever follows the last backslash, so "C:\Apps\tool.exe" gives
	 * "tool.exe"; with no backslash lastIndexOf gives -1, the start index becomes 0 and the whole
	 * path is returned.
	 */
	public String getExecutableName()
	{
		if (platform.equals("mac"))
		{
			return name;
		}
		else
		{ // windows
			try
			{
				return path.substring(path.lastIndexOf('\\') + 1);
			}
			catch (Exception e)
			{
				return name;
			}
		}
	}

	/**
	 * On mac, a trailing "/name" or "\name" is stripped, so path "/Applications/Foo.app" with name
	 * "Foo.app" gives "/Applications". If that separator plus name occurs but not at the end, the
	 * result is "". If it never occurs, endOfPath stays "" and the whole path comes back. On
	 * Windows the text before the last backslash is returned, and a path without one makes
	 * substring(0, -1) throw, giving "".
	 */
	public String getPathOnly()
	{
		if (platform.equals("mac"))
		{
			String endOfPath = "";

			if (path.indexOf("/" + name) != -1)
				endOfPath = "/" + name;
			else if (path.indexOf("\\" + name) != -1)
				endOfPath = "\\" + name;

			try
			{
				if (path.substring(path.length() - endOfPath.length()).equals(endOfPath))
					return path.substring(0, path.length() - endOfPath.length());
				else
					return "";
			}
			catch (Exception e)
			{
				return "";
			}
		}
		else
		{ // windows
			try
			{
				return path.substring(0, path.lastIndexOf('\\'));
			}
			catch (Exception e)
			{
				return "";
			}
		}
	}

	/**
	 * On Windows the label comes from permissions, not type, matched ignoring case, and any
	 * unlisted value yields "".
	 */
	public String getType()
	{
		if (platform.equals("mac"))
		{

			if (type.equalsIgnoreCase("APPL"))
				return "APPL";
			else
				return "Unix Executable File";

		}
		else
		{ // windows

			if (permissions.equalsIgnoreCase("16 Bit DLL"))
				return "Win 16 DLL";
			else if (permissions.equalsIgnoreCase("16 Bit EXE"))
				return "Win 16 Exe";
			else if (permissions.equalsIgnoreCase("32 Bit DLL"))
				return "Win 32 Exe";
			else if (permissions.equalsIgnoreCase("32 Bit EXE"))
				return "Win 32 Exe";
			// 'IA64'(64bit)
			else if (permissions.equalsIgnoreCase("PE IA64 DLL"))
				return "PE IA64";
			else if (permissions.equalsIgnoreCase("PE IA64 EXE"))
				return "PE IA64";
			// x86-64
			else if (permissions.equalsIgnoreCase("PE x86-64 EXE"))
				return "PE x86-64";
			else if (permissions.equalsIgnoreCase("64 Bit DLL"))
				return "PE x86-64";
			else if (permissions.equalsIgnoreCase("64 Bit EXE"))
				return "PE x86-64";
			else
				return "";

		}
	}

	public String getFontClass()
	{
		if (hidden)
			return "hidden";
		else
			return "normal";

	}

	public String getVersion()
	{
		return version;
	}

	public String getRegisteredTo()
	{
		return registeredTo;
	}

	public String getCompany()
	{
		return company;
	}

	public String getSerial1()
	{
		return serial1;
	}

	public String getSerial2()
	{
		return serial2;
	}

	public String getSize()
	{
		return size;
	}

	/**
	 * Parses a size such as "1.5 MB" into bytes. The text is upper-cased and cut at the first tab,
	 * and the unit letter is found from the last one or two characters. The number before that
	 * letter is parsed, and Double.parseDouble ignores surrounding spaces. It is then multiplied,
	 * so "1.5 MB" gives 1.5 * 1048576 = 1572864. Any parse failure returns 0.
	 */
	public int getSizeInBytes()
	{
		try
		{
			String tempString = size.toUpperCase();
			// The size may carry a tab and trailing text; strip it so the
			// last character can be checked for a unit.
			if (tempString.indexOf(9) != -1)
				tempString = tempString.substring(0, tempString.indexOf(9)); // Chop off the tab.

			if (tempString.equals(""))
				tempString = "0";

			String lastChars = "";
			if (tempString.length() > 2)
				lastChars = tempString.substring(tempString.length() - 2);

			String lastChar = "";
			if (tempString.length() > 1)
				lastChar = tempString.substring(tempString.length() - 1);

			int multiplyBy = 1;

			// Petabyte and terabyte sizes get a multiplier of 0, so they report 0 bytes.
			if (lastChars.equals("PB") || lastChar.equals("P"))
			{
				tempString = tempString.substring(0, tempString.indexOf("P"));
				multiplyBy = 0; // to big
			}
			else if (lastChars.equals("TB") || lastChar.equals("T"))
			{
				tempString = tempString.substring(0, tempString.indexOf("T"));
				multiplyBy = 0; // to big
			}
			else if (lastChars.equals("GB") || lastChar.equals("G"))
			{
				tempString = tempString.substring(0, tempString.indexOf("G"));
				multiplyBy = 1024 * 1024 * 1024;
			}
			else if (lastChars.equals("MB") || lastChar.equals("M"))
			{
				tempString = tempString.substring(0, tempString.indexOf("M"));
				multiplyBy = 1024 * 1024;
			}
			else if (lastChars.equals("KB") || lastChar.equals("K"))
			{
				tempString = tempString.substring(0, tempString.indexOf("K"));
				multiplyBy = 1024;
			}
			else if (lastChar.equals("B"))
			{
				tempString = tempString.substring(0, tempString.indexOf("B"));
				multiplyBy = 1;
			}

			double d = Double.parseDouble(tempString) * multiplyBy;

			// The int cast narrows anything above Integer.MAX_VALUE to 2147483647, so "3 GB"
			// (3221225472.0) becomes 2147483647.
			return (int) d;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Rescales getSizeInBytes with integer division, truncating the value: 1572864 bytes shows as
	 * "1MB" and 1023 bytes as "1023B".
	 */
	public String getSizeDisplay()
	{
		int bytes = getSizeInBytes();

		if (bytes >= 1024 * 1024 * 1024)
		{
			return bytes / 1024 / 1024 / 1024 + "GB";
		}
		else if (bytes >= 1024 * 1024)
		{
			return bytes / 1024 / 1024 + "MB";
		}
		else if (bytes >= 1024)
		{
			return bytes / 1024 + "KB";
		}
		else
		{
			return bytes + "B";
		}

	}

	public String getCopyright()
	{
		return copyright;
	}

	public String getModificationDate()
	{
		return modificationDate;
	}

	public String getBundleID()
	{
		return bundleID;
	}

	public String getPermissions()
	{
		return permissions;
	}

	public String getFileVersion()
	{
		return fileVersion;
	}

	public String getProductName()
	{
		return productName;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * An instance field rather than static, so callers need an Application object to reach it.
	 */
	public Comparator<Application> ComparePath = new Comparator<Application>()
	{
		@Override
		public int compare(Application element1, Application element2)
		{
			return element1.getPath().compareToIgnoreCase(element2.getPath());
		}
	};

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	public List<Application> sortByPath(List<Application> a)
	{
		Collections.sort(a, ComparePath);
		return a;
	}
}
