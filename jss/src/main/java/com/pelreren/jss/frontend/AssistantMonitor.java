/*
 * Writes a SearchAction's change progress into an XML response: a "complete" status once the
 * change is done, otherwise a progress message, the percent complete and a "transferring" status.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.advancedsearch.SearchAction;
import com.pelreren.jss.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AssistantMonitor
{	
	
	public static int respondToAJAXRequest(Document xmldoc, Element root, SearchAction searchAction)
	{
		if (searchAction.isChangeComplete())
		{
			XMLUtils.addElementToDocument(xmldoc, root, "status", "complete");
		}
		else
		{
			XMLUtils.addElementToDocument(xmldoc, root, "progress", "Transferring...");
			XMLUtils.addElementToDocument(xmldoc, root, "percent", searchAction.getChangePercentComplete());
			XMLUtils.addElementToDocument(xmldoc, root, "status", "transferring");
			
		}
		
		// Returns 0 in both branches, the same value as Assistant.REQUEST_PROCESSED_SUCCESSFULLY.
		return 0;
	}
}
