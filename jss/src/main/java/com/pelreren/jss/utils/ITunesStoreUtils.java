/*
 * Static helpers for the iTunes Store: a fixed list of country choices for a form field, a check
 * that a URL points at apple.com or one of its subdomains, and store searches and lookups. Each
 * search method turns a country, a term and a StoreSearchEntity into four name-value query pairs
 * through getDefaultOptions and hands them to performSearch. Lookups skip those pairs and pass the
 * country, ids and entity straight to the connection's lookup. Both performSearch and the
 * collection lookup open a new ITunesStoreConnection for each call and close it in a finally
 * block, so calls share no connection or other state and need no particular order.
 */
package com.pelreren.jss.utils;

import com.google.common.collect.Lists;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.itunes.ITunesStoreConnection;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Its only field is the compiled URL pattern, and a compiled Pattern is immutable, so every method
 * here is static and can be called from any thread without setup.
 */
public class ITunesStoreUtils
{
    /**
     * Builds a new SelectOptions on every call, so a caller that changes the returned object does
     * not affect any later caller. The entries are added in alphabetical order of the country
     * name, not of the code; for example, Aland Islands (AX) comes right after Afghanistan (AF).
     */
    public static InputField.SelectOptions getStoreCountries()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        // Each call takes the two-letter upper-case code first and the display name second.
        // Nothing here checks for a repeated code, so any new entry must be checked against the
        // list by hand.
        options.addOption("AF", "Afghanistan");
        options.addOption("AX", "Aland Islands");
        options.addOption("AL", "Albania");
        options.addOption("DZ", "Algeria");
        options.addOption("AS", "American Samoa");
        options.addOption("AD", "Andorra");
        options.addOption("AO", "Angola");
        options.addOption("AI", "Anguilla");
        options.addOption("AQ", "Antarctica");
        options.addOption("AG", "Antigua and Barbuda");
        options.addOption("AR", "Argentina");
        options.addOption("AM", "Armenia");
        options.addOption("AW", "Aruba");
        options.addOption("AU", "Australia");
        options.addOption("AT", "Austria");
        options.addOption("AZ", "Azerbaijan");
        options.addOption("BS", "Bahamas");
        options.addOption("BH", "Bahrain");
        options.addOption("BD", "Bangladesh");
        options.addOption("BB", "Barbados");
        options.addOption("BY", "Belarus");
        options.addOption("BE", "Belgium");
        options.addOption("BZ", "Belize");
        options.addOption("BJ", "Benin");
        options.addOption("BM", "Bermuda");
        options.addOption("BT", "Bhutan");
        options.addOption("BO", "Bolivia, Plurinational State of");
        options.addOption("BA", "Bosnia and Herzegovina");
        options.addOption("BW", "Botswana");
        options.addOption("BV", "Bouvet Island");
        options.addOption("BR", "Brazil");
        options.addOption("IO", "British Indian Ocean Territory");
        options.addOption("BN", "Brunei Darussalam");
        options.addOption("BG", "Bulgaria");
        options.addOption("BF", "Burkina Faso");
        options.addOption("BI", "Burundi");
        options.addOption("KH", "Cambodia");
        options.addOption("CM", "Cameroon");
        options.addOption("CA", "Canada");
        options.addOption("CV", "Cape Verde");
        options.addOption("KY", "Cayman Islands");
        options.addOption("CF", "Central African Republic");
        options.addOption("TD", "Chad");
        options.addOption("CL", "Chile");
        options.addOption("CN", "China");
        options.addOption("CX", "Christmas Island");
        options.addOption("CC", "Cocos (Keeling) Islands");
        options.addOption("CO", "Colombia");
        options.addOption("KM", "Comoros");
        options.addOption("CG", "Congo");
        options.addOption("CD", "Congo, the Democratic Republic of the");
        options.addOption("CK", "Cook Islands");
        options.addOption("CR", "Costa Rica");
        options.addOption("CI", "Cote d'Ivoire");
        options.addOption("HR", "Croatia");
        options.addOption("CU", "Cuba");
        options.addOption("CY", "Cyprus");
        options.addOption("CZ", "Czech Republic");
        options.addOption("DK", "Denmark");
        options.addOption("DJ", "Djibouti");
        options.addOption("DM", "Dominica");
        options.addOption("DO", "Dominican Republic");
        options.addOption("EC", "Ecuador");
        options.addOption("EG", "Egypt");
        options.addOption("SV", "El Salvador");
        options.addOption("GQ", "Equatorial Guinea");
        options.addOption("ER", "Eritrea");
        options.addOption("EE", "Estonia");
        options.addOption("ET", "Ethiopia");
        options.addOption("FK", "Falkland Islands (Malvinas)");
        options.addOption("FO", "Faroe Islands");
        options.addOption("FJ", "Fiji");
        options.addOption("FI", "Finland");
        options.addOption("FR", "France");
        options.addOption("GF", "French Guiana");
        options.addOption("PF", "French Polynesia");
        options.addOption("TF", "French Southern Territories");
        options.addOption("GA", "Gabon");
        options.addOption("GM", "Gambia");
        options.addOption("GE", "Georgia");
        options.addOption("DE", "Germany");
        options.addOption("GH", "Ghana");
        options.addOption("GI", "Gibraltar");
        options.addOption("GR", "Greece");
        options.addOption("GL", "Greenland");
        options.addOption("GD", "Grenada");
        options.addOption("GP", "Guadeloupe");
        options.addOption("GU", "Guam");
        options.addOption("GT", "Guatemala");
        options.addOption("GG", "Guernsey");
        options.addOption("GN", "Guinea");
        options.addOption("GW", "Guinea-Bissau");
        options.addOption("GY", "Guyana");
        options.addOption("HT", "Haiti");
        options.addOption("HM", "Heard Island and McDonald Islands");
        options.addOption("VA", "Holy See (Vatican City State)");
        options.addOption("HN", "Honduras");
        options.addOption("HK", "Hong Kong");
        options.addOption("HU", "Hungary");
        options.addOption("IS", "Iceland");
        options.addOption("IN", "India");
        options.addOption("ID", "Indonesia");
        options.addOption("IR", "Iran, Islamic Republic of");
        options.addOption("IQ", "Iraq");
        options.addOption("IE", "Ireland");
        options.addOption("IM", "Isle of Man");
        options.addOption("IL", "Israel");
        options.addOption("IT", "Italy");
        options.addOption("JM", "Jamaica");
        options.addOption("JP", "Japan");
        options.addOption("JE", "Jersey");
        options.addOption("JO", "Jordan");
        options.addOption("KZ", "Kazakhstan");
        options.addOption("KE", "Kenya");
        options.addOption("KI", "Kiribati");
        options.addOption("KP", "Korea, Democratic People's Republic of");
        options.addOption("KR", "Korea, Republic of");
        options.addOption("KW", "Kuwait");
        options.addOption("KG", "Kyrgyzstan");
        options.addOption("LA", "Lao People's Democratic Republic");
        options.addOption("LV", "Latvia");
        options.addOption("LB", "Lebanon");
        options.addOption("LS", "Lesotho");
        options.addOption("LR", "Liberia");
        options.addOption("LY", "Libyan Arab Jamahiriya");
        options.addOption("LI", "Liechtenstein");
        options.addOption("LT", "Lithuania");
        options.addOption("LU", "Luxembourg");
        options.addOption("MO", "Macao");
        options.addOption("MK", "Macedonia, the former Yugoslav Republic of");
        options.addOption("MG", "Madagascar");
        options.addOption("MW", "Malawi");
        options.addOption("MY", "Malaysia");
        options.addOption("MV", "Maldives");
        options.addOption("ML", "Mali");
        options.addOption("MT", "Malta");
        options.addOption("MH", "Marshall Islands");
        options.addOption("MQ", "Martinique");
        options.addOption("MR", "Mauritania");
        options.addOption("MU", "Mauritius");
        options.addOption("YT", "Mayotte");
        options.addOption("MX", "Mexico");
        options.addOption("FM", "Micronesia, Federated States of");
        options.addOption("MD", "Moldova, Republic of");
        options.addOption("MC", "Monaco");
        options.addOption("MN", "Mongolia");
        options.addOption("ME", "Montenegro");
        options.addOption("MS", "Montserrat");
        options.addOption("MA", "Morocco");
        options.addOption("MZ", "Mozambique");
        options.addOption("MM", "Myanmar");
        options.addOption("NA", "Namibia");
        options.addOption("NR", "Nauru");
        options.addOption("NP", "Nepal");
        options.addOption("NL", "Netherlands");
        options.addOption("AN", "Netherlands Antilles");
        options.addOption("NC", "New Caledonia");
        options.addOption("NZ", "New Zealand");
        options.addOption("NI", "Nicaragua");
        options.addOption("NE", "Niger");
        options.addOption("NG", "Nigeria");
        options.addOption("NU", "Niue");
        options.addOption("NF", "Norfolk Island");
        options.addOption("MP", "Northern Mariana Islands");
        options.addOption("NO", "Norway");
        options.addOption("OM", "Oman");
        options.addOption("PK", "Pakistan");
        options.addOption("PW", "Palau");
        options.addOption("PS", "Palestinian Territory, Occupied");
        options.addOption("PA", "Panama");
        options.addOption("PG", "Papua New Guinea");
        options.addOption("PY", "Paraguay");
        options.addOption("PE", "Peru");
        options.addOption("PH", "Philippines");
        options.addOption("PN", "Pitcairn");
        options.addOption("PL", "Poland");
        options.addOption("PT", "Portugal");
        options.addOption("PR", "Puerto Rico");
        options.addOption("QA", "Qatar");
        options.addOption("RE", "Reunion");
        options.addOption("RO", "Romania");
        options.addOption("RU", "Russian Federation");
        options.addOption("RW", "Rwanda");
        options.addOption("BL", "Saint Barthelemy");
        options.addOption("SH", "Saint Helena, Ascension and Tristan da Cunha");
        options.addOption("KN", "Saint Kitts and Nevis");
        options.addOption("LC", "Saint Lucia");
        options.addOption("MF", "Saint Martin (French part)");
        options.addOption("PM", "Saint Pierre and Miquelon");
        options.addOption("VC", "Saint Vincent and the Grenadines");
        options.addOption("WS", "Samoa");
        options.addOption("SM", "San Marino");
        options.addOption("ST", "Sao Tome and Principe");
        options.addOption("SA", "Saudi Arabia");
        options.addOption("SN", "Senegal");
        options.addOption("RS", "Serbia");
        options.addOption("SC", "Seychelles");
        options.addOption("SL", "Sierra Leone");
        options.addOption("SG", "Singapore");
        options.addOption("SK", "Slovakia");
        options.addOption("SI", "Slovenia");
        options.addOption("SB", "Solomon Islands");
        options.addOption("SO", "Somalia");
        options.addOption("ZA", "South Africa");
        options.addOption("GS", "South Georgia and the South Sandwich Islands");
        options.addOption("ES", "Spain");
        options.addOption("LK", "Sri Lanka");
        options.addOption("SD", "Sudan");
        options.addOption("SR", "Suriname");
        options.addOption("SJ", "Svalbard and Jan Mayen");
        options.addOption("SZ", "Swaziland");
        options.addOption("SE", "Sweden");
        options.addOption("CH", "Switzerland");
        options.addOption("SY", "Syrian Arab Republic");
        options.addOption("TW", "Taiwan, Province of China");
        options.addOption("TJ", "Tajikistan");
        options.addOption("TZ", "Tanzania, United Republic of");
        options.addOption("TH", "Thailand");
        options.addOption("TL", "Timor-Leste");
        options.addOption("TG", "Togo");
        options.addOption("TK", "Tokelau");
        options.addOption("TO", "Tonga");
        options.addOption("TT", "Trinidad and Tobago");
        options.addOption("TN", "Tunisia");
        options.addOption("TR", "Turkey");
        options.addOption("TM", "Turkmenistan");
        options.addOption("TC", "Turks and Caicos Islands");
        options.addOption("TV", "Tuvalu");
        options.addOption("UG", "Uganda");
        options.addOption("UA", "Ukraine");
        options.addOption("AE", "United Arab Emirates");
        options.addOption("GB", "United Kingdom");
        options.addOption("US", "United States");
        options.addOption("UM", "United States Minor Outlying Islands");
        options.addOption("UY", "Uruguay");
        options.addOption("UZ", "Uzbekistan");
        options.addOption("VU", "Vanuatu");
        options.addOption("VE", "Venezuela, Bolivarian Republic of");
        options.addOption("VN", "Viet Nam");
        options.addOption("VG", "Virgin Islands, British");
        options.addOption("VI", "Virgin Islands, U.S.");
        options.addOption("WF", "Wallis and Futuna");
        options.addOption("EH", "Western Sahara");
        options.addOption("YE", "Yemen");
        options.addOption("ZM", "Zambia");
        options.addOption("ZW", "Zimbabwe");

        // The list built above has 246 entries, one per addOption call, and it is the same on
        // every call.
        return options;
    }

    /**
     * Only the scheme and host are checked: http or https, then a host that is apple.com or one of
     * its subdomains, followed by "/". The pattern is anchored, so the match must start at the
     * beginning of the string.
     */
    private static final Pattern APPLE_URL_PATTERN = Pattern.compile("^http[s]?://([\\w-]+\\.)*apple\\.com/");

    public static boolean checkUrlIsAppleDomain(String url)
    {
        // The null test comes first so that null yields false, since Pattern.matcher(null) would
        // throw a NullPointerException.
        return url != null && APPLE_URL_PATTERN.matcher(url).find();
    }

    /**
     * get a list of mac apps from the itunes store
     *
     * @param storeCountry
     * @param searchTerm
     * @return
     */
    public static List<AppStoreSearchResult> performMacAppSearch(String storeCountry, String searchTerm)
    {
        // Delegates to performSearch with the four default pairs for StoreSearchEntity.MacApp; the
        // list comes back exactly as the connection returns it, with no filtering or sorting here.
        return performSearch(getDefaultOptions(storeCountry, searchTerm, StoreSearchEntity.MacApp));
    }

    /**
     * get a list of iphone apps from the itunes store
     *
     * @param storeCountry
     * @param searchTerm
     * @return
     */
    public static List<AppStoreSearchResult> performiPhoneAppSearch(String storeCountry, String searchTerm)
    {
        // Same path as the Mac search, differing only in the StoreSearchEntity that supplies the
        // media and entity values.
        return performSearch(getDefaultOptions(storeCountry, searchTerm, StoreSearchEntity.iPhoneApp));
    }

    /**
     * get a list of ipad apps from the itunes store
     *
     * @param storeCountry
     * @param searchTerm
     * @return
     */
    public static List<AppStoreSearchResult> performiPadAppSearch(String storeCountry, String searchTerm)
    {
        // Same path again, with StoreSearchEntity.iPadApp supplying the media and entity pairs.
        return performSearch(getDefaultOptions(storeCountry, searchTerm, StoreSearchEntity.iPadApp));
    }

    /**
     * get a list of ebooks and textbooks from the itunes store
     *
     * @param storeCountry
     * @param searchTerm
     * @return
     */
    public static List<AppStoreSearchResult> performEBookSearch(String storeCountry, String searchTerm)
    {
        // Runs two separate store requests, ebooks first and then textbooks, each with its own
        // connection, and joins them into a fresh ArrayList. The results keep that call order, and
        // an item returned by both searches appears twice because nothing removes duplicates.
        List<AppStoreSearchResult> results = new ArrayList<AppStoreSearchResult>();
        results.addAll(performSearch(getDefaultOptions(storeCountry, searchTerm, StoreSearchEntity.EBook)));
        results.addAll(performSearch(getDefaultOptions(storeCountry, searchTerm, StoreSearchEntity.Textbook)));
        return results;
    }

    /**
     * looks up by the object's assetId form the store...
     *
     * @param storeCountry
     * @param id
     * @return
     */
    public static List<AppStoreSearchResult> lookup(String storeCountry, String id, StoreSearchEntity entityType)
    {
        // Guards before any connection is opened: when StringUtils.isEmpty reports either the
        // country or the id as empty, the store is never contacted.
        if (StringUtils.isEmpty(storeCountry) || StringUtils.isEmpty(id))
        {
            // Collections.emptyList returns an immutable list, so a caller must not add to the
            // result it gets in this case.
            return Collections.emptyList();
        }
        // Wraps the single id in a one-element set and reuses the collection overload, so both
        // lookups go through one connection-handling path.
        return lookup(storeCountry, Collections.singleton(id), entityType);
    }

    /**
     * runs an app store search
     *
     * @param nameValuePairs
     * @return
     */
    public static List<AppStoreSearchResult> performSearch(List<NameValuePair> nameValuePairs)
    {
        // Declared before the try so that the finally block can reach it; it is still null there
        // if the constructor throws.
        ITunesStoreConnection connection = null;
        List<AppStoreSearchResult> result = null;
        try
        {
            connection = new ITunesStoreConnection();
            // Nothing catches an exception from the connection here, so it propagates to the
            // caller after the finally block has run.
            result = connection.performSearch(nameValuePairs);
        }
        finally
        {
            // Runs on both the normal and the exceptional path, including the case where
            // connection is still null because construction failed.
            IOUtils.close(connection);
        }

        // Returned as the connection gave it, with no copy and no null check.
        return result;
    }

    /**
     * looks up by the objects' assetIds form the store...
     *
     * @param storeCountry
     * @param allItunesIds
     * @return
     */
    public static List<AppStoreSearchResult> lookup(String storeCountry, Collection<String> allItunesIds, StoreSearchEntity entityType)
    {
        // Unlike the single-id overload, this one does not check for an empty country or an empty
        // id collection before opening a connection; such inputs reach the connection as they are.
        ITunesStoreConnection connection = null;
        List<AppStoreSearchResult> result = null;
        try
        {
            connection = new ITunesStoreConnection();
            // allItunesIds may be the one-element set built by the single-id overload; entityType
            // is passed through unchanged.
            result = connection.lookup(storeCountry, allItunesIds, entityType);
        }
        finally
        {
            // Same close-in-finally rule as performSearch: the connection is handed to
            // IOUtils.close whether the lookup returns or throws.
            IOUtils.close(connection);
        }
        return result;
    }

    /**
     * Gets the default options for the search
     *
     * @param storeCountry
     * @param searchTerm
     * @param searchTypeParam
     * @return
     */
    public static List<NameValuePair> getDefaultOptions(String storeCountry,
                                                        String searchTerm,
                                                        StoreSearchEntity searchTypeParam)
    {
        // Builds the query pairs in the fixed order term, media, entity, country, and takes media
        // and entity from the StoreSearchEntity. This method does no encoding or validation of the
        // values, and a null searchTypeParam throws a NullPointerException at getMedia(). For
        // example, country "GB", term "chess" and StoreSearchEntity.iPadApp give term=chess,
        // media=iPadApp.getMedia(), entity=iPadApp.getEntity(), country=GB. Lists.newArrayList
        // returns a modifiable ArrayList, so a caller can append more pairs before passing the
        // list to performSearch.
        return Lists.newArrayList(
                new NameValuePair("term", searchTerm),
                new NameValuePair("media", searchTypeParam.getMedia()),
                new NameValuePair("entity", searchTypeParam.getEntity()),
                new NameValuePair("country", storeCountry)
        );
    }
}
