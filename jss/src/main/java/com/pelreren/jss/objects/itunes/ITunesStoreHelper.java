/*
 * Builds AdamIdable items of type T from the App Store, either by country and iTunes ID or from a
 * search result.
 */
package com.pelreren.jss.objects.itunes;

import com.pelreren.jss.objects.volumepurchaseprogram.AdamIdable;

public interface ITunesStoreHelper<T extends AdamIdable> {

	T findFromAppStore(String storeCountry, String itunesId);

	T buildFromAppStoreSearchResult(AppStoreSearchResult searchResult);

}
