package com.pelreren.jss.patch;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.patch.jamfnation.Criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

//Used to automatically generate a ReconField that use the Patch Criteria struct. 
public class PatchReconFieldBuilder 
{
	/**
	 * Fields accumulate across every addCriteria call; each field's index is its position in this
	 * list, so entries must only be appended, never removed or reordered.
	 */
	private List<ReconField> generatedReconFields = new ArrayList<ReconField>();
	private static Logger jamfLog = Logger.getLogger(PatchReconFieldBuilder.class);
	
	/**
	 * The return value is discarded; the call is made only so the helper's computer-search field
	 * list is populated before getField is used.
	 */
	public PatchReconFieldBuilder()
	{
		//Populates reconFieldsForComputerSearches
		ReconFieldHelper.getReconFieldsForComputerSearches();
	}
	
	//Attempts to add a criteria.
	//Returns true if the criteria was added, false if it was unable to generate a valid ReconField based on the
	//supplied criteria.
	public boolean addCriteria(Criteria criteria)
	{
		ReconField recon = ReconFieldHelper.getField(criteria.getName(), ReconFieldHelper.ReconFieldType.COMPUTER);
		if(recon == null)
		{
			//If it didn't find a standard recon field name, try looking up extension attributes
			recon = ReconFieldHelper.getFieldForPatchExtensionAttribute(criteria.getName());
			if(recon == null)
			{
				//Couldn't find a recon field. Log error
				jamfLog.error("Patch Definition file corrupted - Cannot automatically generate recon field " +
						"from name\"" + criteria.getName() + "\"");
				return false;
			}
		}
		
		// The looked-up field object is modified in place, so the operator, value, join and index
		// set here are what the generated SQL uses.
		recon.setSearchType(criteria.getOperator());
		recon.setCriteria(criteria.getValue());
		
		// A criteria whose getAnd() is false is joined with "or".
		recon.setAndOr(criteria.getAnd() ? "and" : "or");
		// Index equals the list size before adding, so the first field gets 0, the second 1, and
		// so on.
		recon.setIndex(generatedReconFields.size());
		
		//Add the punctuated recon field to the general generated recon field
		generatedReconFields.add(recon);
		return true;
	}
	
	//Used to add criteria only if the type is a software title, as some requirements 
	//and dependencies can contain software titles.
	public boolean addCriteriaSoftwareTitle(Criteria criteria, String softwareTitleName)
	{
		// Only the name is rewritten; operator, value and the and/or flag are copied.
		if(criteria.getType() == CriteriaType.SOFTWARE_TITLE)
		{
			//Syntactic sugar; just change the name and continue through like normal
			Criteria modCriteria = new Criteria();
			modCriteria.setName(SoftwareTitleHelper.getPatchReconFieldName(softwareTitleName));
			modCriteria.setOperator(criteria.getOperator());
			modCriteria.setValue(criteria.getValue());
			modCriteria.setAnd(criteria.getAnd());
			return addCriteria(modCriteria);
		}
		else
		{
			// Non-software-title criteria are logged and rejected, so the method returns false
			// without adding anything.
			jamfLog.error("Definition file corrupted - Attempted to add " +
					"a software title criteria that is NOT a software title (dependencies)");
		}
		
		return false;
	}
	
	//Add a list of criteria
	public void addCriteria(List<Criteria> allCriteria)
	{
		// Remembers where this group starts so the parentheses wrap only the fields added by this
		// call, e.g. with 2 existing fields and 3 new ones, parens go on indexes 2 and 4.
		int startIndex = generatedReconFields.size();
		boolean success = true;
		for(Criteria crit : allCriteria)
		{
			// Failures do not stop the loop; later criteria are still added even after one fails.
			if(!addCriteria(crit)) success = false;
		}
		
		// Parens are placed only when every criteria succeeded and at least one was added; an
		// empty list leaves endIndex below startIndex, so nothing is marked.
		int endIndex = generatedReconFields.size() - 1;
		
		//Set the opening and closing paren at the appropriate indexes
		if(success && endIndex >= startIndex)
		{
			generatedReconFields.get(startIndex).setOpeningParen(true);
			generatedReconFields.get(endIndex).setClosingParen(true);
		}
	}
	
	//Returns a list of recon fields generated from the criteria added to this object
	public List<ReconField> getReconFields()
	{
		// Returns the live internal list, so changes by the caller affect later SQL builds.
		return generatedReconFields;
	}
	
	public String buildSQL(boolean isManaged, Site site, List<Integer> computerIds)
	{
		return AdvancedComputerSearchHelper.buildSQL(generatedReconFields, isManaged, site, computerIds);
	}
	
	//Return the list of computer ids that match against the ReconFields generated thus far
	public List<Integer> lookupMemberships(String sqlStatement) throws MembershipCalculationException
	{
		return AdvancedComputerSearchHelper.lookupMemberships(sqlStatement);
	}
	
	//Return the list of computer ids that match against the ReconFields generated thus far
	public List<Integer> lookupMemberships(Site site) throws MembershipCalculationException
	{
		// Passes a single id of 0 rather than an empty list.
		return lookupMemberships(site, Arrays.asList(0));
	}
	
	//Return the list of computer ids that match against the ReconFields generated thus far, given a site. 
	public List<Integer> lookupMemberships(Site site, int deviceId) throws MembershipCalculationException
	{
		return lookupMemberships(site, Arrays.asList(deviceId));
	}
	
	//Return the list of computer ids that match against the ReconFields generated thus far, given a site and a list of ids. 
	public List<Integer> lookupMemberships(Site site, List<Integer> deviceIds) throws MembershipCalculationException
	{
		// Always builds the SQL for managed computers only.
		return lookupMemberships(buildSQL(true, site, deviceIds));
	}
	
	//Returns whether the computer matches the ReconFields generated thus far, given a site. 
	public boolean isMember(Site site, int computerId) throws AdvancedSearchException
	{
		return AdvancedComputerSearchHelper.isMember(generatedReconFields, true, site, computerId);
	}
}
