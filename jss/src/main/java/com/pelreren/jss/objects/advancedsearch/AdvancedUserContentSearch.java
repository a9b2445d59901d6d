/*
 * Defines a saved advanced search over user content. init sets its privilege names, display names
 * and site awareness. Its SQL comes from the shared USER_CONTENT search helper. Create, read,
 * update and delete are each passed to a new AdvancedUserContentSearchHelper.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.CriteriaBasedObject;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AdvancedUserContentSearch extends AdvancedSearch implements Cloneable, CriteriaBasedObject {
	/**
	 * Runs init and then fixes the search type, so every search built this way is a user content
	 * search from the start.
	 */
	public AdvancedUserContentSearch() {
		super();
		init();
		setSearchType(AdvancedSearchType.USER_CONTENT);
	}
	
	/**
	 * Calls neither init nor setSearchType here, so any setup of a loaded row rests on the
	 * superclass constructor.
	 */
	public AdvancedUserContentSearch(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	protected void init() {
		privilegeCreate = "Create Advanced User Content Searches";
		privilegeRead = "Read Advanced User Content Searches";
		privilegeUpdate = "Update Advanced User Content Searches";
		privilegeDelete = "Delete Advanced User Content Searches";
		
		humanReadableName = "Advanced VPP Content Search";
		humanReadableNamePlural = "Advanced VPP Content Searches";
		siteAware = true;
	}
	
	@Override
	public ReconField getReconFieldInstance(String criteria) {
		return null;
	}

	@Override
	protected String generateSqlText() {
		// Builds the SQL anew from the current criteria and site on each call, so criteria edits
		// made since the last call are included.
		return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER_CONTENT)
				.buildSql(getCriteria(), getSite(), 0, false);	
	}
	
	@Override
	public boolean create(Account user) {
		// A new helper is made for each operation, so no helper state carries over between create,
		// read, update and delete.
		return new AdvancedUserContentSearchHelper().create(this, user);
	}
	
	@Override
	public CRUDObject read(Account user) {
		return new AdvancedUserContentSearchHelper().read(getID(), user);
	}
	
	@Override
	public boolean update(Account user) {
		return new AdvancedUserContentSearchHelper().update(this, user);
	}
	
	@Override
	public boolean delete(Account user) {
		return new AdvancedUserContentSearchHelper().delete(this, user);
	}

	@Override
	public String getObjectDescription(boolean html) {
		return null;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_ADVANCED_USER_CONTENT_SEARCH;
	}
}
