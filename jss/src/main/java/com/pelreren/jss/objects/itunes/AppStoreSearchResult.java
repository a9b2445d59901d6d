package com.pelreren.jss.objects.itunes;

import org.json.JSONObject;

/**
 * One app or book from the app store's search or lookup service, or built from another metadata
 * source through the setters.
 */
public class AppStoreSearchResult {

	private String name;
	private String kind;
	private String price;
	// the content metadata service gives no currency, and the catalog stores none as empty
	private String currency = "";
	private String icon;
	private String itunesID;
	private String company;
	private String url;
	private String version;
	private String bundleID;
	private String description;

	public AppStoreSearchResult() {
	}

	/**
	 * Reads one entry of the "results" array of the search service's JSON reply. The price is the
	 * numeric price as a string, and the icon the URL of the largest artwork given.
	 */
	public AppStoreSearchResult(JSONObject result) {
		name = result.optString("trackName", null);
		kind = result.optString("kind", null);
		// A present price becomes a double's string, so 0.99 gives "0.99" but 0 gives "0.0" and 4
		// gives "4.0". A price that is not a number also gives "0.0". A missing key gives null.
		price = result.has("price") ? String.valueOf(result.optDouble("price", 0)) : null;
		// This replaces the empty default with null when the reply has no currency. Only the
		// no-argument constructor keeps "", and no setter exists.
		currency = result.optString("currency", null);
		// Uses the largest artwork the reply has: 512, then 100, then 60, else null.
		icon = result.optString("artworkUrl512", result.optString("artworkUrl100", result.optString("artworkUrl60", null)));
		// A missing trackId gives null; a trackId that is not a number gives "0".
		itunesID = result.has("trackId") ? String.valueOf(result.optLong("trackId")) : null;
		// Prefers sellerName and falls back to artistName.
		company = result.optString("sellerName", result.optString("artistName", null));
		url = result.optString("trackViewUrl", null);
		version = result.optString("version", null);
		bundleID = result.optString("bundleId", null);
		description = result.optString("description", null);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getItunesID() {
		return itunesID;
	}

	public void setItunesID(String itunesID) {
		this.itunesID = itunesID;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
