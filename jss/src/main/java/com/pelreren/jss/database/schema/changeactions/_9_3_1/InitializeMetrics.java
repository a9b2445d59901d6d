/*
 * Creates and saves the first metrics record, with empty last-submission data, a newly generated
 * random UUID and the Minimal collection level, stored through update(null).
 */
package com.pelreren.jss.database.schema.changeactions._9_3_1;

import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.metrics.JSSMetrics;

import java.util.UUID;

import org.apache.log4j.Logger;

@VersionChange(version="9.3")
public class InitializeMetrics extends DatabaseVersionAction {
	private static final Logger jamfLog = Logger.getLogger(InitializeMetrics.class);
	
	boolean ok = true;
	@Override
	public boolean process()
	{
		try 
		{
			JSSMetrics metric = new JSSMetrics();
			metric.setLastSuccessfulSubmissionData("".getBytes());
			metric.setJssUuid(UUID.randomUUID().toString());
			metric.setMetricsCollectionLevel(JSSMetrics.CollectionLevel.Minimal);
			metric.update(null);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			// Any exception while building or saving the record is logged and makes the result
			// false.
			ok = false;
		}
		return ok;
	}
}
