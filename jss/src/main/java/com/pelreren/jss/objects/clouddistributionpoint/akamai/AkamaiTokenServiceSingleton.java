/*
 * Creates one AkamaiTokenServiceImpl subclass instance eagerly in a static field, and getInstance
 * hands it to every caller.
 */
package com.pelreren.jss.objects.clouddistributionpoint.akamai;

import com.pelreren.jss.akamai.mvc.AkamaiTokenService;
import com.pelreren.jss.akamai.mvc.AkamaiTokenServiceImpl;

public class AkamaiTokenServiceSingleton extends AkamaiTokenServiceImpl
{
	private static AkamaiTokenService instance = new AkamaiTokenServiceSingleton();


	public static AkamaiTokenService getInstance()
	{
		return instance;
	}
}
