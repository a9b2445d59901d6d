/*
 * Holds the sizing settings for the thread pools and can fill them from an XML file through JAXB.
 * loadThreadPoolConfiguration opens the file returned by ServerUtils.getConfigXMLFile and parses
 * it with a StAX reader that refuses DTDs and external entities. It then unmarshals the result
 * with the shared static JAXBContext, and any failure yields a default instance instead. The load
 * clears that context in its finally block, so only the first call can read the file and later
 * calls return defaults.
 */
package com.pelreren.jss.threading;

import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@XmlRootElement
public class ThreadPoolConfiguration
{
	private static final Logger	jamfLog		= Logger.getLogger(ThreadPoolConfiguration.class);
	private static JAXBContext	jaxbContext	= initContext();

	private int					corePoolSize		= 10;
	private int					maxPoolSize			= 50;
	private int					threadKeepAlive		= 5;
	/**
	 * ThreadPool passes this as the capacity of the general pool's LinkedBlockingQueue, so it
	 * bounds how many tasks can queue rather than presizing the queue; once the queue is full and
	 * the pool is at its maximum size, CallerRunsPolicy runs new tasks on the submitting thread.
	 */
	private int					queueInitialSize	= 100;
	private TimeUnit			units				= TimeUnit.SECONDS;
	private int					scheduledCorePoolSize = 5;
	
	/**
	 * JAXB builds instances through this no-arg constructor, so elements missing from the file
	 * keep the field defaults.
	 */
	public ThreadPoolConfiguration()
	{
	}

	@XmlElement
	public int getCorePoolSize()
	{
		return corePoolSize;
	}

	/**
	 * No check ties this value to maxPoolSize; ThreadPoolExecutor throws IllegalArgumentException
	 * when the pool is built with a core size above the maximum.
	 */
	public void setCorePoolSize(int corePoolSize)
	{
		this.corePoolSize = corePoolSize;
	}

	@XmlElement
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	@XmlElement
	public int getThreadKeepAlive()
	{
		return threadKeepAlive;
	}

	public void setThreadKeepAlive(int threadKeepAlive)
	{
		this.threadKeepAlive = threadKeepAlive;
	}

	@XmlElement
	public int getQueueInitialSize()
	{
		return queueInitialSize;
	}

	public void setQueueInitialSize(int queueinitialSize)
	{
		this.queueInitialSize = queueinitialSize;
	}

	public TimeUnit getUnits()
	{
		return units;
	}

	public void setUnits(TimeUnit units)
	{
		this.units = units;
	}

	
	public int getScheduledCorePoolSize()
	{
		return scheduledCorePoolSize;
	}

	
	public void setScheduledCorePoolSize(int scheduledCorePoolSize)
	{
		this.scheduledCorePoolSize = scheduledCorePoolSize;
	}

	@Override
	public String toString()
	{
		// Lists five of the settings; units is left out.
		String output = "";
		output += "Core Pool Size: " + corePoolSize;
		output += "\nScheduled Core Pool Size: " + scheduledCorePoolSize;
		output += "\nMax Pool Size: " + maxPoolSize;
		output += "\nThread Keep Alive Time: " + threadKeepAlive;
		output += "\nInitial Queue Size: " + queueInitialSize;
		return output;
	}

	private static JAXBContext initContext()
	{
		try
		{
			return JAXBContext.newInstance(ThreadPoolConfiguration.class);
		}
		catch (Exception e)
		{
			jamfLog.error("Could not create context for thread pool configuration", e);
			// A null context makes createUnmarshaller throw in loadThreadPoolConfiguration, where
			// the catch block returns defaults.
			return null;
		}
	}

	public static ThreadPoolConfiguration loadThreadPoolConfiguration()
	{
		InputStream is = null;

		try
		{
			File file = ServerUtils.getConfigXMLFile("ThreadPoolConfiguration.xml");
			is = new FileInputStream(file);

			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = xif.createXMLStreamReader(is);

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			ThreadPoolConfiguration config = (ThreadPoolConfiguration) jaxbUnmarshaller.unmarshal(reader);

			jamfLog.debug("Loaded Thread Pool Configuration:\n" + config);
			return config;
		}
		catch (Exception e)
		{
			jamfLog.error("Error reading thread pool configuration from file", e);
			ThreadPoolConfiguration config = new ThreadPoolConfiguration();
			jamfLog.info("Returning Default Thread Pool Configuration:\n" + config);
			return config;
		}
		finally
		{
			// closeQuietly accepts the null stream that remains when the file cannot be opened.
			IOUtils.closeQuietly(is);
			jaxbContext = null;
		}
	}

	public static void shutdown()
	{
		jaxbContext = null;
	}
}
