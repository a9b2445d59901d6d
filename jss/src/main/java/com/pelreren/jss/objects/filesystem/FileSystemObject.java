/*
 * Base for software items described by name, version and path, with equality and hashing built
 * from those three values through the abstract getters. The static factory builds a concrete
 * subclass from the current ResultSet row by calling its ResultSet constructor reflectively. Two
 * nested enums map stored codes to constants: one maps the numeric object types, and the other
 * maps the licensed software definition type strings and chooses which licensed definition class
 * to build from a row.
 */
package com.pelreren.jss.objects.filesystem;

import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedApplication;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedFont;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedPlugin;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class FileSystemObject
{
	private static Logger jamfLog = Logger.getLogger(FileSystemObject.class);

	/**
	 * Reads nothing from the row here, and subclasses take their fields from it.
	 */
	public FileSystemObject(ResultSet rs) throws SQLException
	{
		super();

	}

	public FileSystemObject()
	{
		super();
	}

	public abstract String getName();

	public abstract String getVersion();

	public abstract String getPath();

	public abstract void setName(String name);

	public abstract void setVersion(String version);

	public abstract void setPath(String path);

	/**
	 * Returns null instead of throwing when the class has no public ResultSet constructor or that
	 * constructor fails. The cause is logged only at debug level, so callers must check for null.
	 */
	public static FileSystemObject getFileSystemObject(ResultSet rs, Class<? extends FileSystemObject> outputClass)
	{
		FileSystemObject returnObject = null;

		try
		{
			returnObject = outputClass.getConstructor(ResultSet.class).newInstance(rs);
		}
		catch (Exception e)
		{
			jamfLog.debug("Exception creating FileSystemObject", e);
		}

		return returnObject;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Null parts hash as 0 here, and equals treats two null parts as equal.
		result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
		result = prime * result + ((getPath() == null) ? 0 : getPath().hashCode());
		result = prime * result + ((getVersion() == null) ? 0 : getVersion().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Also returns false for null. The concrete class is not compared, so objects of two
		// different subclasses with the same name, version and path are equal.
		if (!(obj instanceof FileSystemObject))
			return false;
		FileSystemObject target = (FileSystemObject) obj;
		return Objects.equals(getName(), target.getName()) && Objects.equals(getVersion(), target.getVersion()) && Objects.equals(getPath(), target.getPath());
	}

	/**
	 * Numeric software object types; fromInt expects the 1-based value.
	 */
	public enum FileSystemObjectType
	{
		INSTALLED_COMPUTER_APPLICATION(1),
		INSTALLED_COMPUTER_FONT(2),
		INSTALLED_COMPUTER_PLUGIN(3),
		INSTALLED_MOBILE_DEVICE_APPLICATION(4),
		LICENSED_SOFTWARE_DEFINITION_APPLICATION(5),
		LICENSED_SOFTWARE_DEFINITION_FONT(6),
		LICENSED_SOFTWARE_DEFINITION_PLUGIN(7),
		PACKAGE_SELF_HEALING_FILE(8);

		private int value;
		/**
		 * fromInt indexes this array, so it relies on declaration order matching the values 1 to
		 * 8. For example, fromInt(3) reads cache[2], which is INSTALLED_COMPUTER_PLUGIN, while 0
		 * or 9 throws ArrayIndexOutOfBoundsException.
		 */
		private static final FileSystemObjectType[] cache = values();

		private FileSystemObjectType(int value)
		{
			this.value = value;
		}

		public static FileSystemObjectType fromInt(int type)
		{
			return cache[type - 1];
		}

		public int getValue()
		{
			return this.value;
		}
	}

	/**
	 * This enum is meant to store the type field from the licensed software definitions
	 * 
	 * #app# #font# #plugin#
	 */
	public enum LicensedSoftwareDefinitionType
	{
		APP("app"),
		FONT("font"),
		PLUGIN("plugin");

		private String value;

		private LicensedSoftwareDefinitionType(String value)
		{
			this.value = value;
		}

		/**
		 * Matching is exact and case-sensitive, and null or any other string falls back to APP.
		 */
		public static LicensedSoftwareDefinitionType fromString(String type)
		{
			if ("app".equals(type))
				return APP;
			else if ("font".equals(type))
				return FONT;
			else if ("plugin".equals(type))
				return PLUGIN;
			else return APP;
		}

		/**
		 * Each of the three constants builds its own class from the current row, and any
		 * SQLException from that constructor passes to the caller.
		 */
		public LicensedSoftwareDefinition getLicensedSoftwareObject(ResultSet rs) throws SQLException
		{
			LicensedSoftwareDefinition returnFso = null;
			if (this == PLUGIN)
				returnFso = new LicensedPlugin(rs);
			else if (this == FONT)
				returnFso = new LicensedFont(rs);
			else if (this == APP)
				returnFso = new LicensedApplication(rs);

			return returnFso;
		}

		/**
		 * Returns the lowercase stored string, so fromString(t.toString()) gives t back.
		 */
		@Override
		 public String toString()
		{
			return value;
		}
	}

}
