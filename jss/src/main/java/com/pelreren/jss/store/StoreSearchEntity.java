/*
 * Describes each store media type by four strings and offers two static reverse lookups built once
 * during class initialization: by kind, giving one constant, and by display name, giving every
 * constant that shares it. Each constant also maps to the CRUDObject subclass that represents it,
 * where one exists.
 */
package com.pelreren.jss.store;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store media types with their search entity, media, kind and display name.
 */
public enum StoreSearchEntity
{
	// @formatter:off
	EBook("ebook", "ebook", "ebook", "eBook"),
	/**
	 * iPhoneApp and iPadApp share media, kind and display name and differ only in entity, so
	 * lookups by kind or display name cannot tell them apart.
	 */
	iPhoneApp("software", "software", "software", "iOS App"),
	iPadApp("iPadSoftware", "software", "software", "iOS App"),
	MacApp("macSoftware", "software", "mac-software", "Mac App Store App"),
	Unknown("unknown", "", "", "Unknown"),
	Textbook("textbook", "textbook", "textbook", "Textbook");
	// @formatter:on

	private final String	entity;
	private final String	media;
	private final String	kind;
	private final String	displayName;

	/**
	 * These initializers run after every constant is constructed, so EnumSet.allOf sees all six
	 * constants; the constructor must not touch either map, because both are still null at that
	 * point.
	 */
	private static final Map<String, StoreSearchEntity>			lookup				= getLookupMap();
	private static final Map<String, List<StoreSearchEntity>>	lookupByDisplayName	= getLookupByDisplayNameMap();

	private StoreSearchEntity(String entity, String media, String kind, String displayName)
	{
		this.entity = entity;
		this.media = media;
		this.kind = kind;
		this.displayName = displayName;
	}

	/**
	 * @return the entity
	 */
	public String getEntity()
	{
		return entity;
	}

	/**
	 * @return the media
	 */
	public String getMedia()
	{
		return media;
	}

	/**
	 * @return the kind
	 */
	public String getKind()
	{
		return kind;
	}

	public String getDisplayName() {
		return displayName;
	}

	public static StoreSearchEntity getByStoreKind(String value)
	{
		return lookup.get(value);
	}

	private static Map<String, StoreSearchEntity> getLookupMap()
	{
		HashMap<String, StoreSearchEntity> result = new HashMap<String, StoreSearchEntity>();
		for (StoreSearchEntity et : EnumSet.allOf(StoreSearchEntity.class))
		{
			// A later constant overwrites an earlier one with the same kind, and EnumSet iterates
			// in declaration order, so "software" resolves to iPadApp, not iPhoneApp.
			result.put(et.getKind(), et);
		}
		return result;
	}

	public static List<StoreSearchEntity> getByDisplayName(String displayName)
	{
		// Returns null for an unmatched name, while "iOS App" yields [iPhoneApp, iPadApp] in
		// declaration order.
		return lookupByDisplayName.get(displayName);
	}

	private static Map<String, List<StoreSearchEntity>> getLookupByDisplayNameMap()
	{
		HashMap<String, List<StoreSearchEntity>> result = new HashMap<String, List<StoreSearchEntity>>();
		for (StoreSearchEntity et : EnumSet.allOf(StoreSearchEntity.class))
		{
			if (result.get(et.getDisplayName()) == null)
			{
				result.put(et.getDisplayName(), new ArrayList<StoreSearchEntity>());
			}

			result.get(et.getDisplayName()).add(et);
		}
		return result;
	}
	
	public Class<? extends CRUDObject> getCrudBuddy()
	{
		Class<? extends CRUDObject> clazz = null;
		switch (this)
		{
			case EBook:
				clazz = EBook.class;
				break;
				
			case MacApp:
				clazz = MacApp.class;
				break;
				
			case iPhoneApp:
			case iPadApp:
				clazz = MobileDeviceApp.class;
				break;
				
			// Unknown and Textbook fall through to here and get null.
			default:
				break;
		}
		
		return clazz;
	}
}
