/*
 * Describes one MDM command to queue, with an optional delay in seconds and an optional target id
 * for a profile, app or ebook. A value of -1 marks either one as not set. For apps and ebooks,
 * calculateDelayForSize makes the delay grow with the item's size in bytes.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.ebook.EBook;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class MDMCommandRequest
{
	private final MDMCommand command;
	private int delay;
	private int profileID;

	public MDMCommandRequest(MDMCommand command)
	{
		this.command = command;
		this.delay = -1;
		this.profileID = -1;
	}

	public MDMCommandRequest(MDMCommand command, int delay)
	{
		this.command = command;
		this.delay = delay;
		this.profileID = -1;
	}

	public MDMCommandRequest(MDMCommand command, App app)
	{
		this(command, app, false);
	}

	public MDMCommandRequest(MDMCommand command, App app, boolean skipDelay)
	{
		this.command = command;

		if (!skipDelay)
		{
			delay = calculateDelayForApp(app);
		}
		else
		{
			delay = -1;
		}

		// For InstalledApplicationList the id is never assigned, so it keeps the int default 0,
		// not -1.
		if (command != MDMCommand.InstalledApplicationList)
		{
			profileID = app.getID();
		}
	}

	public MDMCommandRequest(MDMCommand command, ConfigurationProfile profile)
	{
		this(command);
		profileID = profile.getID();
	}

	public MDMCommandRequest(MDMCommand command, EBook ebook)
	{
		this(command);
		this.delay = calculateDelayForEBook(ebook);
		this.profileID = ebook.getID();

	}

	public MDMCommand getCommand()
	{
		return command;
	}

	public int getDelay()
	{
		return delay;
	}

	public int getProfileID()
	{
		return profileID;
	}

	private static int calculateDelayForApp(App app)
	{
		return calculateDelayForSize(app.getSize());
	}

	private static int calculateDelayForEBook(EBook ebook)
	{
		return calculateDelayForSize(ebook.getSize());
	}

	private static int calculateDelayForSize(String size)
	{
		// The delay starts at one minute (60 seconds). It stays there unless the size parses as a
		// number above 2 MB; blank or non-numeric sizes keep it.
		long secondsToDelay = TimeUnit.MINUTES.toSeconds(1);

		if (StringUtils.isNotBlank(size))
		{
			try
			{
				long bytes = Long.parseLong(size);
				long megabytes = bytes / 1048576;

				if (megabytes > 2)
				{
					// Integer division gives one minute per two whole megabytes. For example,
					// 10485760 bytes is 10 MB, giving 5 minutes or 300 seconds, while exactly 2 MB
					// keeps 60 seconds.
					long minutes = megabytes / 2;
					secondsToDelay = TimeUnit.MINUTES.toSeconds(minutes);
				}
			}
			catch (NumberFormatException e)
			{
				//no op,  just go with default
			}
		}

		return (int)secondsToDelay;
	}
}
