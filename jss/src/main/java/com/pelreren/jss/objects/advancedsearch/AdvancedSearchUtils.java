/*
 * Turns a ReconField's stored and/or link, search type and criteria text into SQL pieces
 * (connectors, comparison operators and epoch-millisecond date bounds), reorders criteria so the
 * first one is an AND where possible, and builds a site-restricting join.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.utils.DateUtils;

import java.util.List;

public class AdvancedSearchUtils
{
	
	/**
	 * Anything other than "or" (any case), including null, gives AND. OR is padded with two spaces
	 * so both results are five characters long.
	 */
	public static String getAndOr(ReconField rf)
	{
		String s = " AND ";
		if ("or".equalsIgnoreCase(rf.getAndOr()))
		{
			s = " OR  ";
		}
		return s;
	}
	
	/**
	 * Search types are matched exactly and case-sensitively; an unknown type returns an empty
	 * string.
	 */
	public static String getOperator(ReconField rf)
	{
		String s = "";
		if ("is".equals(rf.getSearchType()))
		{
			s = "=";
		}
		else if ("is not".equals(rf.getSearchType()))
		{
			s = "<>";
		}
		else if ("more than".equals(rf.getSearchType()))
		{
			s = ">";
		}
		else if ("less than".equals(rf.getSearchType()))
		{
			s = "<";
		}
		else if ("like".equals(rf.getSearchType()))
		{
			s = "LIKE";
		}
		else if ("not like".equals(rf.getSearchType()))
		{
			s = "NOT LIKE";
		}
		else if ("has".equals(rf.getSearchType()))
		{
			s = "=";
		}
		else if ("does not have".equals(rf.getSearchType()))
		{
			s = "=";
		}
		return s;
	}
	
	/**
	 * Day counts become millisecond offsets from now; the 1000L keeps the product in long
	 * arithmetic. Example: 3 days is 259,200,000 ms, so "more than x days ago" gives "<" followed
	 * by now minus that. Non-numeric criteria count as 0 days.
	 */
	public static String getDateOperator(ReconField rf)
	{
		String s = "";
		if ("more than x days ago".equals(rf.getSearchType())
			|| "in more than x days".equals(rf.getSearchType()))
		{
			int days = 0;
			try
			{
				days = Integer.parseInt(rf.getCriteria());
			}
			catch (Exception e)
			{
			}
			
			if ("in more than x days".equals(rf.getSearchType()))
			{
				s += ">" + (DateUtils.now() + (days * 1000L * 60 * 60 * 24));
			}
			else
			{
				s += "<" + (DateUtils.now() - (days * 1000L * 60 * 60 * 24));
			}
		}
		else if ("less than x days ago".equals(rf.getSearchType())
			|| "in less than x days".equals(rf.getSearchType()))
		{
			int days = 0;
			try
			{
				days = Integer.parseInt(rf.getCriteria());
			}
			catch (Exception e)
			{
			}
			
			if ("in less than x days".equals(rf.getSearchType()))
			{
				s += "<" + (DateUtils.now() + (days * 1000L * 60 * 60 * 24));
			}
			else
			{
				s += ">" + (DateUtils.now() - (days * 1000L * 60 * 60 * 24));
			}
		}
		else if ("before (yyyy-mm-dd)".equals(rf.getSearchType()))
		{
			s += "<" + DateUtils.getStandardDate(rf.getCriteria()).getTime();
		}
		else if ("after (yyyy-mm-dd)".equals(rf.getSearchType()))
		{
			s += ">" + DateUtils.getStandardDate(rf.getCriteria()).getTime();
		}
		return s;
	}

	/* SWAP OR'S WITH AND'S WHEN THE FIRST IS AN OR WITH AN AND IN LIST
	 */
	public static List<ReconField> andFirst(List<ReconField> criteria)
	{
		if (!criteria.isEmpty())
		{
			ReconField rf = criteria.get(0);
			if ("or".equalsIgnoreCase(rf.getAndOr()))
			{
				for (int i = 1; i < criteria.size(); i++)
				{
					ReconField next = criteria.get(i);
					if ("and".equalsIgnoreCase(next.getAndOr()))
					{
						criteria.remove(0);
						criteria.add(0, next);
						criteria.remove(i);
						criteria.add(i, rf);
						break;
					}
				}
			}
		}
		return criteria;
	}

	/*
	 * @param matchingIdName a tag like "computer.computer_id" - what tag would match the id field for the object?
	 * @return a fragment of SQL that can be injected into a longer query to restrict to the given site
	 */
	public static String getSiteAwarePhrase(String matchingIdName, int objectType, int siteID) {
		return String.format("INNER JOIN site_objects sit ON %s=sit.object_id AND sit.object_type=%d AND sit.site_id=%d ",
				matchingIdName, objectType, siteID);
	}
}
