/*
 * Represents one licensed software template backed by an XML file. Its id is the template's
 * position in LicensedSoftwareTemplateHelper's cached list, and its name comes from the parsed
 * file. Reading goes through that helper, while create, update and delete do nothing and return
 * false. getLicensedSoftware parses the file again on every call into a new LicensedSoftware
 * object. Privileges come from LicensedSoftware.
 */
package com.pelreren.jss.objects.licensedsoftware.templates;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

public class LicensedSoftwareTemplate extends CRUDObject
{
	private static Logger jamfLog = Logger.getLogger(LicensedSoftwareHelper.class);

	private int id = -1;
	private String name = "";
	private File template;

	public LicensedSoftwareTemplate()
	{
		init();
	}

	@Override
	protected void init()
	{
		// Privileges are taken from a LicensedSoftware instance rather than defined for templates.
		setInheritPrivilegesFromObject(new LicensedSoftware());

		humanReadableName = "Licensed Software Template";
		humanReadableNamePlural = "Licensed Software Templates";
	}

	@Override
	public int getID()
	{

		return id;
	}

	@Override
	public int getObjectID()
	{

		return ObjectConstants.TYPE_LICENSED_SOFTWARE_TEMPLATE;
	}

	@Override
	public String getName()
	{

		return name;
	}

	@Override
	public void setID(int id)
	{

		this.id = id;
	}

	@Override
	public void setName(String name)
	{

		this.name = name;
	}

	@Override
	public boolean create(Account user)
	{

		return false;
	}

	@Override
	public CRUDObject read(Account user)
	{
		jamfLog.debug("Reading Licensed Software Template: " + id);
		// The helper resolves ids as positions in its cached template list, not as database keys.
		return new LicensedSoftwareTemplateHelper().read(id, user);
	}

	@Override
	public boolean update(Account user)
	{

		return false;
	}

	@Override
	public boolean delete(Account user)
	{

		return false;
	}

	@Override
	public String getObjectDescription(boolean html)
	{

		return null;
	}

	public LicensedSoftware getLicensedSoftware()
	{
		try
		{
			// A new stream is opened on every call, and any exception, including a missing file or
			// a null template, yields null.
			return LicensedSoftwareHelper.createLicensedSoftwareFromTemplate(new FileInputStream(template));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public File getTemplate()
	{
		return template;
	}

	public void setTemplate(File template)
	{
		this.template = template;
	}

}
