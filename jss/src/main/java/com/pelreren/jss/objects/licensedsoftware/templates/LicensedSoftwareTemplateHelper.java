/*
 * Loads licensed software templates from the XML files in WEB-INF/xml/licensedSoftwareTemplates
 * and caches them in a static list. refresh parses each .xml file, gives each template an id equal
 * to its position in a new list, and then replaces the cache in a single assignment.
 * getLicensedSoftwareTemplates builds the cache on first use. read treats the id as a list index,
 * so an id only stays valid until the next refresh. create, update and delete do nothing and
 * return false.
 */
package com.pelreren.jss.objects.licensedsoftware.templates;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class LicensedSoftwareTemplateHelper extends CRUDHelper<LicensedSoftwareTemplate>
{
	private static Logger jamfLog = Logger.getLogger(LicensedSoftwareTemplateHelper.class);

	/**
	 * null means the templates have not been loaded yet, and getLicensedSoftwareTemplates uses
	 * that to run the first refresh.
	 */
	private static List<LicensedSoftwareTemplate> licensedSoftwareTemplates = null;

	public LicensedSoftwareTemplateHelper()
	{
		super(new LicensedSoftwareTemplate());
	}

	@Override
	protected boolean create(LicensedSoftwareTemplate object)
	{

		return false;
	}

	@Override
	protected LicensedSoftwareTemplate read(int id)
	{
		jamfLog.debug("Reading LicensedSoftwareTemplate with array index: " + id);
		// The id is a list index, for example 1 is the second template that loaded, and an index
		// past the end makes get throw.
		return licensedSoftwareTemplates.get(id);
	}

	@Override
	protected boolean update(LicensedSoftwareTemplate object)
	{

		return false;
	}

	@Override
	protected boolean delete(LicensedSoftwareTemplate object)
	{

		return false;
	}

	@Override
	public void refresh()
	{
		List<LicensedSoftwareTemplate> licensedSoftwareTemplatesTmp = new ArrayList<LicensedSoftwareTemplate>();
		File templatesDirectory = new File(ServerUtils.getPathOfFile("WEB-INF/xml/licensedSoftwareTemplates"));
		File templates[] = templatesDirectory.listFiles();
		for (File template : templates)
			if (template.getName().endsWith(".xml"))
				try
				{
					LicensedSoftwareTemplate lst = new LicensedSoftwareTemplate();
					LicensedSoftware ls = LicensedSoftwareHelper.createLicensedSoftwareFromTemplate(new FileInputStream(template));
					// The size is read before add, so ids run 0, 1, 2 in load order. A file that
					// fails to parse adds nothing, so with files a, bad and c, a gets 0 and c gets
					// 1.
					lst.setID(licensedSoftwareTemplatesTmp.size());
					lst.setName(ls.getName());
					lst.setTemplate(template);
					licensedSoftwareTemplatesTmp.add(lst);
				}
				catch (FileNotFoundException e)
				{
					jamfLog.error("FileNotFoundException: ", e);
				}
				catch (JAXBException e)
				{
					jamfLog.error("JAXBException: ", e);
				}
				catch (Exception e)
				{
					jamfLog.error("Exception: ", e);
				}
		// The new list is built fully before it replaces the cached one, instead of the cached
		// list being filled in place.
		licensedSoftwareTemplates = licensedSoftwareTemplatesTmp;
		super.refresh();
	}

	public static List<LicensedSoftwareTemplate> getLicensedSoftwareTemplates()
	{
		if (licensedSoftwareTemplates == null)
			new LicensedSoftwareTemplateHelper().refresh();
		return licensedSoftwareTemplates;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{

		return null;
	}

}
