package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointType;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets the request continue down the chain only when an Akamai cloud distribution
 * point is enabled and requires secondary authentication. In every other case the
 * response status is set to 404 and the chain is not continued.
 */
public class AkamaiRemoteAuthFilter implements Filter
{

	public void destroy()
	{

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		// The helper is queried twice for the object; both calls must return an enabled Akamai
		// point that requires secondary auth, or nothing downstream runs.
		if (CloudDistributionPointHelper.isCloudDistributionPointEnabled() == true
				&& CloudDistributionPointHelper.getCloudDistributionPointObject().getType() == CloudDistributionPointType.Akamai
				&& CloudDistributionPointHelper.getCloudDistributionPointObject().isSecondaryAuthRequired() == true)
		{
			// Only this branch continues the chain; any other configuration ends with a 404 and an
			// empty body.
			chain.doFilter(request, response);
		}
		else if (response instanceof HttpServletResponse)
		{
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	public void init(FilterConfig fConfig) throws ServletException
	{

	}
}
