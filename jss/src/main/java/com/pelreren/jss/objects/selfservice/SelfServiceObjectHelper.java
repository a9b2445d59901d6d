/*
 * Shared CRUD support for self-service objects: it loads and saves their categories, icon and
 * notification, and groups object lists by category. Subclasses call readSelfServiceDependencies
 * or refreshSelfServiceDependencies after loading rows, passing the icon ID read with each object.
 * The overridden create only links the notification back to its object. update writes categories
 * and then the notification, and delete passes the notification to
 * updateNotifictionAndObjectsToDeleted. getSortedCategorizedObjects sorts the input by name, then
 * buckets it under each category name using getObjectsForCategory.
 */
package com.pelreren.jss.objects.selfservice;

import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SelfServiceObjectHelper<T extends SelfServiceObject> extends CRUDHelper<T> {

	public SelfServiceObjectHelper(T object) {
		super(object);
	}

	protected void readSelfServiceDependencies(T sso, int iconId){
		if(sso != null){
			CategoryHelper.readCategoriesForObject(sso);
			// An icon ID of -1 means no icon, so the icon is cleared rather than read.
			sso.setIcon(iconId == -1 ? null : new IconHelper().read(iconId, null));
			sso.setNotification(SelfServiceNotificationHelper.getNotificationForObject(sso));
		}
	}

	private void createSelfServiceDependencies(T sso) {
		// Assumes the object already carries a notification; a null notification throws
		// NullPointerException here.
		sso.getNotification().setSelfServiceObject(sso);
	}

	private boolean updateSelfServiceDependencies(T sso) {
		boolean success;
		success = CategoryHelper.updateCategoriesForObject(sso);
		// The non-short-circuit &= still writes the notification when the category update failed;
		// the result is true only if both steps succeed, with the notification call needing a
		// positive return.
		success &= SelfServiceNotificationHelper.createNotificationForObject(sso) > 0;
		return success;
	}

	protected void refreshSelfServiceDependencies(T sso, Map<T, Integer> iconIdsBySso){
		CategoryHelper.readCategoriesForObject(sso);
		// Unlike readSelfServiceDependencies, a missing or -1 icon ID leaves the current icon in
		// place instead of clearing it.
		if(iconIdsBySso.containsKey(sso) && iconIdsBySso.get(sso) != -1){
			sso.setIcon(IconHelper.getIconByID(iconIdsBySso.get(sso)));
		}
		sso.setNotification(SelfServiceNotificationHelper.getNotificationForObject(sso));
	}

	protected void refreshSelfServiceDependencies(List<T> ssos, Map<T, Integer> iconIdsBySso){
		for(T sso : ssos){
			refreshSelfServiceDependencies(sso, iconIdsBySso);
		}
	}

	protected boolean updateSelfServiceIcon(T sso){
        boolean iconInsertedSuccesfully = true;
        // An icon with ID -1 is created, any other ID is updated, and a null icon counts as
        // success.
        if(sso.getIcon() != null)
        	if(sso.getIcon().getID() == -1){
        		iconInsertedSuccesfully = new IconHelper().create(sso.getIcon(), null);
        	}else{
        		iconInsertedSuccesfully = new IconHelper().update(sso.getIcon(), (Account)null);
        	}
		return iconInsertedSuccesfully;
	}

	/**
	 * Returns the objects in the given category; for category ID -1, the objects whose category
	 * does not exist.
	 */
	public List<T> getObjectsForCategory(List<T> objects, Category category) {
		List<T> matches = new ArrayList<T>();
		// Example: with existing categories 1 and 2, objects in categories 1, 2 and 5 yield only
		// the object in 5 for ID -1.
		if(category.getID() == -1) {
			Set<Integer> categoryIds = new HashSet<Integer>();
			for(Category cat : CategoryHelper.getCategories()) {
				categoryIds.add(cat.getID());
			}
			for(T sso : objects) {
				if(!categoryIds.contains(sso.getCategoryID())){ matches.add(sso); }
			}
		} else {
			for(T sso : objects) {
				if(sso.getCategoryID() == category.getID()){ matches.add(sso); }
			}
		}
		return matches;
	}

	@Override
	protected boolean create(T sso) {
		createSelfServiceDependencies(sso);
		return true;
	}

	@Override
	protected boolean update(T sso) {
		return updateSelfServiceDependencies(sso);
	}

	@Override
	protected boolean delete(T sso) {
		return SelfServiceNotificationHelper.updateNotifictionAndObjectsToDeleted(sso.getNotification());
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	public LinkedHashMap<String, List<T>> getSortedCategorizedObjects(List<T> selfServiceObjects) {
		// Sorts the caller's list in place, so each per-category list keeps name order.
		Collections.sort(selfServiceObjects, new SelfServiceObject.NameComparator());
		LinkedHashMap<String, List<T>> categorizedSelfServiceObjects = new LinkedHashMap<String, List<T>>();

		List<Category> categories = CategoryHelper.getCategoriesSortedByName(true);
		for (Category category : categories) {
			List<T> selfServiceObjectsForCategory = getObjectsForCategory(selfServiceObjects, category);
			// Objects whose category matches none of the returned categories are absent from the
			// map, and a repeated category name overwrites the earlier entry.
			categorizedSelfServiceObjects.put(category.getName(), selfServiceObjectsForCategory);
		}
		return categorizedSelfServiceObjects;
	}
}
