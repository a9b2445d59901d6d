/*
 * Queries the public iTunes Store web service over HTTP and turns each entry of the JSON "results"
 * array into an AppStoreSearchResult. lookup fetches known IDs in batches and can keep only one
 * kind of item, while performSearch passes caller-built query parameters straight to the search
 * endpoint. Both send requests through the inherited doGet, read the body from an in-memory stream
 * as UTF-8, and log failures instead of throwing, so callers always get a list back.
 */
package com.pelreren.jss.objects.itunes;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.pelreren.jss.services.ManagedServiceConnection;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ITunesStoreConnection extends ManagedServiceConnection {

	private static final Logger logger = Logger.getLogger(ITunesStoreConnection.class);
	/**
	 * Upper bound on IDs per lookup request; for example 70 IDs become batches of 32, 32 and 6,
	 * giving three GET requests.
	 */
	private static final int MAX_IDS_PER_SEARCH = 32;

	private static final String itunesSearchUri = "http://itunes.apple.com/search";
	private static final String itunesLookupUri = "http://itunes.apple.com/lookup";

	public List<AppStoreSearchResult> lookup(String storeCountry, Collection<String> allItunesIds, StoreSearchEntity entityType) {
		if (StringUtils.isEmpty(storeCountry) || allItunesIds == null || allItunesIds.isEmpty()) {
			// An empty country or ID set returns an immutable empty list without any request,
			// while the normal path returns a mutable ArrayList.
			return Collections.emptyList();
		}
		List<AppStoreSearchResult> results = new ArrayList<>();
		try {
			for (List<String> itunesIds : Iterables.partition(allItunesIds, MAX_IDS_PER_SEARCH)) {
				URI uri = new URI(itunesLookupUri, false, "UTF-8");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				doGet(uri, stream, null, new NameValuePair("id", Joiner.on(',').join(itunesIds)),
						new NameValuePair("country", storeCountry));

				String response = stream.toString("UTF-8");
				if (response != null) {
					JSONObject outer = new JSONObject(response);
					JSONArray jsonResults = outer.getJSONArray("results");
					for (int i = 0; i < jsonResults.length(); i++) {
						JSONObject result = jsonResults.getJSONObject(i);
						AppStoreSearchResult appResult = new AppStoreSearchResult(result);
						// A null entityType keeps every result; otherwise only results whose kind
						// equals the entity's kind are kept.
						if (entityType == null || entityType.getKind().equals(appResult.getKind())) {
							results.add(appResult);
						}
					}
				} else {
					logger.error("No response returned from iTunes API Search");
				}
			}
		} catch (Exception e) {
			logger.error("Error performing iTunes API Search: ", e);
		}

		return results;
	}

	public List<AppStoreSearchResult> performSearch(List<NameValuePair> nameValuePairs) {
		List<AppStoreSearchResult> results = new ArrayList<>();

		NameValuePair[] nameValuePairsArray = nameValuePairs.toArray(new NameValuePair[0]);

		try {
			URI uri = new URI(itunesSearchUri, false, "UTF-8");

			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			doGet(uri, stream, null, nameValuePairsArray);
			String response = stream.toString("UTF-8");
			if (response != null) {
				JSONObject outer = new JSONObject(response);
				JSONArray jsonResults = outer.getJSONArray("results");
				for (int i = 0; i < jsonResults.length(); i++) {
					JSONObject result = jsonResults.getJSONObject(i);
					results.add(new AppStoreSearchResult(result));
				}
			} else {
				logger.error("No response returned from iTunes API Search");
			}
		} catch (Exception e) {
			logger.error("Error performing iTunes API Search: ", e);
		}

		return results;
	}
}
