/*
 * Loads per-language XML files describing object names, field titles and descriptions, and tab
 * titles into a static map keyed by file name, and answers lookups against that map for a
 * request's language. The map fills lazily on the first getLocalization call and is rebuilt whole
 * by readLocalizations. refreshLocalizations clears it after re-downloading the English files, so
 * the next lookup rereads the folder. Lookups take the language from the session user's account,
 * else from the Accept-Language header, then fall back to English and finally to the raw
 * identifier. A separate hardcoded table of two-letter codes and language names feeds select
 * options, including a variant that hides languages already used by startup messages.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.localization.Localization;
import com.pelreren.jss.frontend.localization.LocalizedJSSObject;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.startupmessages.StartupMessage;
import com.pelreren.jss.objects.startupmessages.StartupMessageHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LocalizationUtils {

    private static final Logger jamfLog = Logger.getLogger(LocalizationUtils.class);
    // the loaded localizations
    public static Map<String, Localization> localizations = null;

    /**
     * Both this map and languagePairs are filled together by initLanguages on first use from
     * either getter; null means the table has not been built yet.
     */
    private static HashMap<String, String> languagesByCode = null;
    private static ArrayList<Pair<String, String>> languagePairs = null;

    /**
     * Reads all the localizations int the provided folder path
     *
     * @param path Folder path containing the localizations (.xml)
     */
    @SuppressWarnings("unchecked")
    public synchronized static void readLocalizations(String path) {
        // Entries are gathered in a local map and the shared field is replaced only at the end, so
        // the field switches from the old set to the new set in a single assignment.
        Map<String, Localization> localizationsRead = new HashMap<String, Localization>();
        try {
            // If the folder does not exist, listFiles returns null and the loop throws; the outer
            // catch logs it and the field is still set, to an empty map, so later lookups find
            // nothing and do not trigger a reload.
            File[] files = new File(path).listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".xml")) {
                    jamfLog.debug("Reading file " + file.getName());
                    Localization localization = new Localization();
                    // The file name minus its extension becomes the locale key, e.g. de.xml gives
                    // de; replace removes every .xml in the name, not only the suffix.
                    String language = file.getName().replace(".xml", "");
                    localization.setLocaleCode(language);
                    // The entry is registered before parsing, so a file that fails partway still
                    // leaves a localization holding whatever objects were added before the error.
                    localizationsRead.put(localization.getLocaleCode(), localization);
                    try {
                        SAXBuilder b = new SAXBuilder();
                        // the files may come from a download, so do not resolve external entities
                        b.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        Document doc = b.build(new FileInputStream(file));

                        // Add the objects
                        List<Element> objectNodes = doc.getRootElement().getChildren("object");
                        // Each object entry is keyed by its identifier text, which the lookups
                        // below match against a CRUDObject class's simple name.
                        for (Element objectNode : objectNodes) {
                            LocalizedJSSObject object = new LocalizedJSSObject();
                            object.setIdentifier(objectNode.getChildText("identifier"));
                            object.setPluralName(objectNode.getChildText("plural"));
                            object.setSingularName(objectNode.getChildText("singular"));
                            // add to map
                            localization.getObjects().put(object.getIdentifier(), object);

                            // add the fields
                            List<Element> fieldNodes = objectNode.getChildren("field");
                            // A repeated identifier under the same object replaces the earlier
                            // field, since the map keeps the last value put for a key; tabs below
                            // behave the same way.
                            for (Element fieldNode : fieldNodes) {
                                InputField.Field field = new InputField.Field();
                                field.setIdentifier(fieldNode.getChildText("identifier"));
                                field.setTitle(fieldNode.getChildText("title"));
                                field.setDescription(fieldNode.getChildText("description"));
                                // add to map
                                object.getFields().put(field.getIdentifier(), field);
                            }
                            // add the tabs
                            List<Element> tabNodes = objectNode.getChildren("tab");
                            for (Element tabNode : tabNodes) {
                                LocalizedJSSObject.Tab tab = new LocalizedJSSObject.Tab();
                                tab.setIdentifier(tabNode.getChildText("identifier"));
                                tab.setTitle(tabNode.getChildText("title"));
                                jamfLog.debug("Adding tab " + tab.getIdentifier() + " for " + object.getIdentifier());
                                // add to map
                                object.getTabs().put(tab.getIdentifier(), tab);
                            }
                        }
                    } catch (Exception ex) {
                        // A parse error affects only this file; the loop goes on with the next
                        // one.
                        jamfLog.error(ex.toString());
                    }
                }
            }
        } catch (Exception ex) {
            jamfLog.error("Error reading XML file for language: " + ex.toString());
        }

        localizations = localizationsRead;
    }

    /**
     * Download the latest localizations
     */
    public static void refreshLocalizations() {
        String path = ServerUtils.getPathOfFile("WEB-INF/xml/localizations/");
        File localizations = new File(path);
        // If the file does not exist, create the directory and the English file
        if (!localizations.exists()) {
            // mkdir creates only the last folder level; the empty en.xml is created so the loop
            // below has an English file to download into.
            localizations.mkdir();
            try {
                new File(localizations, "en.xml").createNewFile();
            } catch (IOException ex) {
            }
        }
        // Loop through the current English XML localizations and update.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only English files are refreshed, matched by name prefix and extension, e.g.
                // en.xml; other language files stay as they are on disk.
                if (file.getName().endsWith(".xml") && file.getName().startsWith("en")) {
                    String language = file.getName().replace(".xml", "");
                    // The language code taken from the file name becomes the query parameter of
                    // the download address.
                    String url = "https://translations.example/localization/?language=" + language;
                    jamfLog.debug("Downloading latest " + file.getName());
                    try {

                        URL dlUrl = new URL(url);

                        ReadableByteChannel rbc = Channels.newChannel(dlUrl.openStream());
                        FileOutputStream fos = new FileOutputStream(file);
                        // Copies at most Integer.MAX_VALUE bytes from the download stream into the
                        // file, writing from position 0.
                        fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
                        fos.close();
                    } catch (Exception ex) {
                        jamfLog.error("Could not download file: " + ex.toString());
                    }
                }
            }
            // Clearing the cache makes the next getLocalization call reread the whole folder; this
            // happens only when listFiles returned a list.
            LocalizationUtils.localizations = null; // to reload next time
        }
    }

    /**
     * Builds a Locale from the first entry of the Accept-Language header, defaulting to en_US when
     * the request or header is missing or the entry has another shape. Examples: de-at,de;q=0.9
     * gives first token de-at, length 5, so language de and country AT; fr gives a language-only
     * Locale fr; en-US;q=0.8 has length 11 and keeps en_US.
     */
    public static Locale getLocale(HttpServletRequest request) {
        Locale locale = new Locale("en", "US");
        try {
            if (request != null) {
                String lang = request.getHeader("Accept-Language");
                if (lang != null) {
                    StringTokenizer st = new StringTokenizer(lang, ",");
                    if (st.hasMoreTokens()) {
                        String l = st.nextToken();
                        // A five-character entry is read as two language letters, a separator at
                        // index 2 that is skipped, and two country letters.
                        if (l.length() == 5) {
                            String lan = l.substring(0, 2);
                            String ctry = l.substring(3, 5);
                            locale = new Locale(lan, ctry.toUpperCase());
                        } else if (l.length() == 2) {
                            String lan = l.substring(0, 2);
                            locale = new Locale(lan);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jamfLog.warn(ex, ex);
        }
        return locale;
    }

    /**
     * Same as the path overload, using the folder that readLocalizations and refreshLocalizations
     * work on.
     */
    public static List<String> getLocalizedLanguages() {
        return getLocalizedLanguages(ServerUtils.getPathOfFile("WEB-INF/xml/localizations/"));
    }

    /**
     * Get the list of localized languages found in the provided folder
     *
     * @param path folder
     * @return the list of languages available
     */
    public static List<String> getLocalizedLanguages(String path) {
        List<String> languages = new ArrayList<String>();
        // Loop through the localizations and add the locales
        File[] files = new File(path).listFiles();
        for (File file : files) {
            // Codes follow the order listFiles returns, e.g. en.xml and fr.xml give en and fr;
            // files without the .xml ending are skipped.
            if (file.getName().endsWith(".xml")) {
                String language = file.getName().replace(".xml", "");
                languages.add(language);
            }
        }
        return languages;
    }

    /**
     * Loads the folder on first use, then returns the requested language's entry or, if that is
     * absent or the language is null, the en entry; it returns null when neither exists, which
     * every caller below checks for.
     */
    public static Localization getLocalization(String requestedLanguage) {
        if (localizations == null) { // loaded?
            LocalizationUtils.readLocalizations(ServerUtils.getPathOfFile("WEB-INF/xml/localizations/"));
        }
        Localization localization = localizations.get(requestedLanguage);
        if (localization == null) { // bad locale or null
            jamfLog.trace("Requested language " + requestedLanguage + " was not found. Reverting to en");
            localization = localizations.get("en");
        }
        return localization;
    }

    /**
     * Returns the localized human readable plural name for the provided object
     *
     * @param object The object
     * @param request The HTTP servlet request containing the user and/or language preference
     * @return The name or the object's human readable plural name
     */
    public static String getLocalizedPluralName(CRUDObject object, HttpServletRequest request) {
        // Only the language part of the user's locale selects the localization, e.g. de from
        // de_AT.
        String requestedLanguage = getUserLocale(request).getLanguage();
        return getLocalizedPluralName(requestedLanguage, object, request);
    }

    /**
     * Prefers the language locale stored on the session's user account; a missing user or a null
     * locale on the account falls back to the Accept-Language header via getLocale.
     */
    private static Locale getUserLocale(HttpServletRequest request) {
        Locale locale = null;
        if (request.getSession().getAttribute("user") != null) {
            locale = ((Account) request.getSession().getAttribute("user")).getLanguageLocale();
        }
        if (locale == null) {
            locale = LocalizationUtils.getLocale(request);
        }
        return locale;
    }

    /**
     * Returns the localized human readable plural name of the provided language and object
     *
     * @param requestedLanguage the requested language
     * @param object the object
     * @param request the HTTP servlet request
     * @return the localized human readable plural name
     */
    public static String getLocalizedPluralName(String requestedLanguage, CRUDObject object, HttpServletRequest request) {
        // Starts from the object's own plural name and replaces it only when the localization has
        // an entry under the object's simple class name; unlike getField, no superclass or English
        // fallback is tried.
        String pluralName = object.getHumanReadableNamePlural();
        Localization localization = getLocalization(requestedLanguage);
        if (localization == null) {
            jamfLog.warn("No localizations found.");
        } else {
            // Keyed by getSimpleName, so two CRUDObject classes with the same simple name in
            // different packages share one entry.
            LocalizedJSSObject localizedObject = localization.getObjects().get(object.getClass().getSimpleName());
            if (localizedObject != null) {
                pluralName = localizedObject.getPluralName();
            }
        }
        return pluralName;
    }

    /**
     * Returns the localized human readable name for the provided CRUDObject and HTTP Servlet Request
     *
     * @param object The object
     * @param request HTTP servlet request containing user and/or langauge preference
     * @return The human readable name of the object
     */
    public static String getLocalizedName(CRUDObject object, HttpServletRequest request) {
        // Declare that we source the user preferences
        return getLocalizedName(getUserLocale(request).getLanguage(), object, request);
    }

    /**
     * Returns the human readable name from the selected langauge and CRUDObject
     *
     * @param requestedLanguage Language code
     * @param object The object
     * @param request The HTTP servlet request
     * @return The localized name of the object
     */
    public static String getLocalizedName(String requestedLanguage, CRUDObject object, HttpServletRequest request) {
        // Same lookup as getLocalizedPluralName but for the singular name.
        String singularName = object.getHumanReadableName();
        Localization localization = getLocalization(requestedLanguage);
        if (localization == null) {
            jamfLog.warn("No localizations found.");
        } else {
            LocalizedJSSObject localizedObject = localization.getObjects().get(object.getClass().getSimpleName());
            if (localizedObject != null) {
                // Once an entry exists, its singular text is used as it stands, even when empty,
                // in place of the object's own name.
                singularName = localizedObject.getSingularName();
            }
        }
        return singularName;
    }

    /**
     * Resolves the language from the session user or the header, then delegates to the language
     * overload.
     */
    public static InputField.Field getField(CRUDObject object, String identifier, HttpServletRequest request) {
        // Declare that we source the user preferences
        return getField(getUserLocale(request).getLanguage(), object, identifier, request);
    }

    /**
     * Returns the field for an identifier by searching the object's class and then each superclass
     * that is still a CRUDObject type, trying the requested language first and then en. Example:
     * for fr with no matching fr entry, the call repeats with en; if en also lacks it, a new field
     * whose title and description are both the identifier is returned.
     */
    public static InputField.Field getField(String requestedLanguage, CRUDObject object, String identifier, HttpServletRequest request) {
        InputField.Field field = null;
        Localization localization = getLocalization(requestedLanguage);
        if (localization == null) {
            jamfLog.warn("No localizations found.");
        } else {
            // check to see if we have localizations for this object
            if (object != null) {
                // go through the tree of objects to find the field definition (if we need)
                Class<?> myClass = object.getClass();
                // The loop stops at the first class whose entry has this identifier, e.g. a field
                // defined only under the parent class's name is found on the second pass.
                while (myClass != null && field == null) {
                    // check for the object's localization
                    LocalizedJSSObject localizedObject = localization.getObjects().get(myClass.getSimpleName());
                    if (localizedObject != null) {
                        field = localizedObject.getFields().get(identifier); // get the field
                    }
                    if (field == null) { // no object field was found - check the parent class
                        Class<?> parentClass = myClass.getSuperclass();
                        // Climbing stops at a superclass outside the CRUDObject hierarchy, so
                        // general names such as Object are never looked up.
                        if (parentClass == null || !CRUDObject.class.isAssignableFrom(parentClass)) {
                            myClass = null;
                        } else {
                            myClass = parentClass;
                        }
                    }
                }
            }
            if (field == null) {
                // en is the last step of the fallback: other languages recurse once into en, and
                // en never recurses further.
                if (requestedLanguage.equals("en")) {
                    field = new InputField.Field();
                    field.setIdentifier(identifier);
                    field.setTitle(identifier);
                    field.setDescription(identifier);
                } else {
                    return getField("en", object, identifier, request);
                }
            } else if (field.getTitle().equals("")) {
                if (requestedLanguage.equals("en")) {
                    jamfLog.trace("An empty entry for " + identifier + " was found for " + object.getClass().getSimpleName());
                    field.setTitle(identifier);
                } else {
                    return getField("en", object, identifier, request);
                }
            }
        }
        return field;
    }

    /**
     * Return the localized tab from the provided CRUDObject, identifier, and request.
     *
     * @param object the CRUDObject
     * @param identifier th requested tab key
     * @param request the HTTP Servlet request
     * @return The tab
     */
    public static LocalizedJSSObject.Tab getTab(CRUDObject object, String identifier, HttpServletRequest request) {
        // Declare that we source the user preferences
        return getTab(getUserLocale(request).getLanguage(), object, identifier, request);
    }

    /**
     * Returns the localized tab from the provided langauge, CRUDObject, identifier, and request.
     *
     * @param requestedLanguage the requested language
     * @param object the CRUDObject
     * @param identifier the tab key
     * @param request the HTTP Servlet request
     * @return the tab
     */
    public static LocalizedJSSObject.Tab getTab(String requestedLanguage, CRUDObject object, String identifier, HttpServletRequest request) {
        // Mirrors getField for tabs: class chain first, then en, then a new tab titled with the
        // identifier; a synthesized tab gets no description.
        LocalizedJSSObject.Tab tab = null;
        Localization localization = getLocalization(requestedLanguage);
        if (localization == null) {
            jamfLog.warn("No localizations found.");
        } else {
            // check to see if we have localizations for this object
            if (object != null) {
                // go through the tree of objects to find the tab definition (if we need)
                Class<?> myClass = object.getClass();
                while (myClass != null && tab == null) {
                    // check for the object's localization
                    LocalizedJSSObject localizedObject = localization.getObjects().get(myClass.getSimpleName());
                    if (localizedObject != null) {
                        tab = localizedObject.getTabs().get(identifier); // get the tab
                    }
                    if (tab == null) { // no object tab was found - check the parent class
                        Class<?> parentClass = myClass.getSuperclass();
                        if (parentClass == null || !CRUDObject.class.isAssignableFrom(parentClass)) {
                            myClass = null;
                        } else {
                            myClass = parentClass;
                        }
                    }
                }
            }
            if (tab == null) {
                if (requestedLanguage.equals("en")) {
                    tab = new LocalizedJSSObject.Tab();
                    tab.setIdentifier(identifier);
                    tab.setTitle(identifier);
                } else {
                    return getTab("en", object, identifier, request);
                }
            } else if (tab.getTitle().equals("")) {
                if (requestedLanguage.equals("en")) {
                    jamfLog.trace("An empty entry for " + identifier + " was found for " + object.getClass().getSimpleName());
                    tab.setTitle(identifier);
                } else {
                    return getTab("en", object, identifier, request);
                }
            }
        }
        return tab;
    }

    /**
     * Knows only six codes and builds its map on every call; any other code, e.g. it, is returned
     * unchanged rather than looked up in the larger table.
     */
    public static String getLanuageDisplayName(String l) {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("en", "English");
        p.put("de", "German");
        p.put("es", "Spanish");
        p.put("fr", "French");
        p.put("zh", "Chinese");
        p.put("ja", "Japanese");
        if (p.containsKey(l)) {
            return p.get(l);
        }
        return l;
    }

    /**
     * Uses the large table; unlike getDisplayLanguageForCode, it returns null for an unknown code.
     */
    public static String getLanguageFromCode(String code) {
        return getLangaugesByCode().get(code);
    }

    /**
     * Options follow the table's order, with the code passed first and the display name second.
     */
    public static InputField.SelectOptions getLanguageChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (Pair<String, String> pair : getLanguagePairs()) {
            options.addOption(pair.getFirst(), pair.getSecond());
        }

        return options;
    }

    /**
     * Provides a list of unique languages for Startup Messaging.
     *
     * @param include language code that stays selectable even if a message already uses it
     * @return The select field options.
     */
    public static InputField.SelectOptions getUniqueLanguageChoices(String include) {
        // Startup messages are matched to languages by display name, so a message named German
        // removes the de option. The language given by include is exempt: include fr becomes
        // French, so a message named French does not hide it, and the language being edited stays
        // selectable.
        List<Pair<String, String>> pairs = getLanguagePairs();
        List<Pair<String, String>> uniquePairs = new ArrayList<Pair<String, String>>();

        List<StartupMessage> messages = StartupMessageHelper.getMessages();
        // An unknown include code stays as the code itself, which then only exempts a message
        // named exactly that code.
        String includeLanguage = getDisplayLanguageForCode(include);
        Set<String> languagesChosen = new HashSet<String>();

        // Setting up the languages that have been chosen already.
        for (StartupMessage message : messages) {
            if (!message.getName().equals(includeLanguage)) //if it's the one we're including then don't worry
            {
                languagesChosen.add(message.getName());
            }
        }

        // Adding the pairs that haven't been chosen.
        for (Pair<String, String> pair : pairs) {
            if (!languagesChosen.contains(pair.getSecond())) {
                uniquePairs.add(pair);
            }
        }

        InputField.SelectOptions options = new InputField.SelectOptions();

        for (Pair<String, String> pair : uniquePairs) {
            options.addOption(pair.getFirst(), pair.getSecond());
        }

        return options;
    }

    /**
     * Builds the code and name list in display order, then the reverse lookup map from it; both
     * fields are assigned here, and each getter below calls this when its own field is null.
     */
    private static void initLanguages() {
        languagePairs = new ArrayList<Pair<String, String>>();
        languagePairs.add(new Pair<String, String>("ab", "Abkhazian"));
        languagePairs.add(new Pair<String, String>("aa", "Afar"));
        languagePairs.add(new Pair<String, String>("af", "Afrikaans"));
        languagePairs.add(new Pair<String, String>("sq", "Albanian"));
        languagePairs.add(new Pair<String, String>("am", "Amharic"));
        languagePairs.add(new Pair<String, String>("ar", "Arabic"));
        languagePairs.add(new Pair<String, String>("hy", "Armenian"));
        languagePairs.add(new Pair<String, String>("as", "Assamese"));
        languagePairs.add(new Pair<String, String>("ay", "Aymara"));
        languagePairs.add(new Pair<String, String>("az", "Azerbaijani"));
        languagePairs.add(new Pair<String, String>("ba", "Bashkir"));
        languagePairs.add(new Pair<String, String>("eu", "Basque"));
        languagePairs.add(new Pair<String, String>("bn", "Bengali"));
        languagePairs.add(new Pair<String, String>("dz", "Bhutani"));
        languagePairs.add(new Pair<String, String>("bh", "Bihari"));
        languagePairs.add(new Pair<String, String>("bi", "Bislama"));
        languagePairs.add(new Pair<String, String>("br", "Breton"));
        languagePairs.add(new Pair<String, String>("bg", "Bulgarian"));
        languagePairs.add(new Pair<String, String>("my", "Burmese"));
        languagePairs.add(new Pair<String, String>("be", "Byelorussian"));
        languagePairs.add(new Pair<String, String>("km", "Cambodian"));
        languagePairs.add(new Pair<String, String>("ca", "Catalan"));
        languagePairs.add(new Pair<String, String>("zh", "Chinese"));
        languagePairs.add(new Pair<String, String>("co", "Corsican"));
        languagePairs.add(new Pair<String, String>("hr", "Croatian"));
        languagePairs.add(new Pair<String, String>("cs", "Czech"));
        languagePairs.add(new Pair<String, String>("da", "Danish"));
        languagePairs.add(new Pair<String, String>("nl", "Dutch"));
        languagePairs.add(new Pair<String, String>("en", "English"));
        languagePairs.add(new Pair<String, String>("eo", "Esperanto"));
        languagePairs.add(new Pair<String, String>("et", "Estonian"));
        languagePairs.add(new Pair<String, String>("fo", "Faeroese"));
        languagePairs.add(new Pair<String, String>("fj", "Fiji"));
        languagePairs.add(new Pair<String, String>("fi", "Finnish"));
        languagePairs.add(new Pair<String, String>("fr", "French"));
        languagePairs.add(new Pair<String, String>("fy", "Frisian"));
        languagePairs.add(new Pair<String, String>("gd", "Gaelic"));
        languagePairs.add(new Pair<String, String>("gl", "Galician"));
        languagePairs.add(new Pair<String, String>("ka", "Georgian"));
        languagePairs.add(new Pair<String, String>("de", "German"));
        languagePairs.add(new Pair<String, String>("el", "Greek"));
        languagePairs.add(new Pair<String, String>("kl", "Greenlandic"));
        languagePairs.add(new Pair<String, String>("gn", "Guarani"));
        languagePairs.add(new Pair<String, String>("gu", "Gujarati"));
        languagePairs.add(new Pair<String, String>("ha", "Hausa"));
        languagePairs.add(new Pair<String, String>("iw", "Hebrew"));
        languagePairs.add(new Pair<String, String>("hi", "Hindi"));
        languagePairs.add(new Pair<String, String>("hu", "Hungarian"));
        languagePairs.add(new Pair<String, String>("is", "Icelandic"));
        languagePairs.add(new Pair<String, String>("in", "Indonesian"));
        languagePairs.add(new Pair<String, String>("ia", "Interlingua"));
        languagePairs.add(new Pair<String, String>("ie", "Interlingue"));
        languagePairs.add(new Pair<String, String>("ik", "Inupiak"));
        languagePairs.add(new Pair<String, String>("ga", "Irish"));
        languagePairs.add(new Pair<String, String>("it", "Italian"));
        languagePairs.add(new Pair<String, String>("ja", "Japanese"));
        languagePairs.add(new Pair<String, String>("jw", "Javanese"));
        languagePairs.add(new Pair<String, String>("kn", "Kannada"));
        languagePairs.add(new Pair<String, String>("ks", "Kashmiri"));
        languagePairs.add(new Pair<String, String>("kk", "Kazakh"));
        languagePairs.add(new Pair<String, String>("rw", "Kinyarwanda"));
        languagePairs.add(new Pair<String, String>("ky", "Kirghiz"));
        languagePairs.add(new Pair<String, String>("rn", "Kirundi"));
        languagePairs.add(new Pair<String, String>("ko", "Korean"));
        languagePairs.add(new Pair<String, String>("ku", "Kurdish"));
        languagePairs.add(new Pair<String, String>("lo", "Laothian"));
        languagePairs.add(new Pair<String, String>("la", "Latin"));
        languagePairs.add(new Pair<String, String>("lv", "Latvian"));
        languagePairs.add(new Pair<String, String>("ln", "Lingala"));
        languagePairs.add(new Pair<String, String>("lt", "Lithuanian"));
        languagePairs.add(new Pair<String, String>("mk", "Macedonian"));
        languagePairs.add(new Pair<String, String>("mg", "Malagasy"));
        languagePairs.add(new Pair<String, String>("ms", "Malay"));
        languagePairs.add(new Pair<String, String>("ml", "Malayalam"));
        languagePairs.add(new Pair<String, String>("mt", "Maltese"));
        languagePairs.add(new Pair<String, String>("mi", "Maori"));
        languagePairs.add(new Pair<String, String>("mr", "Marathi"));
        languagePairs.add(new Pair<String, String>("mo", "Moldavian"));
        languagePairs.add(new Pair<String, String>("mn", "Mongolian"));
        languagePairs.add(new Pair<String, String>("na", "Nauru"));
        languagePairs.add(new Pair<String, String>("ne", "Nepali"));
        languagePairs.add(new Pair<String, String>("no", "Norwegian"));
        languagePairs.add(new Pair<String, String>("oc", "Occitan"));
        languagePairs.add(new Pair<String, String>("or", "Oriya"));
        languagePairs.add(new Pair<String, String>("om", "Oromo, Afan"));
        languagePairs.add(new Pair<String, String>("ps", "Pashto"));
        languagePairs.add(new Pair<String, String>("fa", "Persian"));
        languagePairs.add(new Pair<String, String>("pl", "Polish"));
        languagePairs.add(new Pair<String, String>("pt", "Portuguese"));
        languagePairs.add(new Pair<String, String>("pa", "Punjabi"));
        languagePairs.add(new Pair<String, String>("qu", "Quechua"));
        languagePairs.add(new Pair<String, String>("rm", "Rhaeto-Romance"));
        languagePairs.add(new Pair<String, String>("ro", "Romanian"));
        languagePairs.add(new Pair<String, String>("ru", "Russian"));
        languagePairs.add(new Pair<String, String>("sm", "Samoan"));
        languagePairs.add(new Pair<String, String>("sg", "Sangro"));
        languagePairs.add(new Pair<String, String>("sa", "Sanskrit"));
        languagePairs.add(new Pair<String, String>("sr", "Serbian"));
        languagePairs.add(new Pair<String, String>("sh", "Serbo-Croatian"));
        languagePairs.add(new Pair<String, String>("st", "Sesotho"));
        languagePairs.add(new Pair<String, String>("tn", "Setswana"));
        languagePairs.add(new Pair<String, String>("sn", "Shona"));
        languagePairs.add(new Pair<String, String>("sd", "Sindhi"));
        languagePairs.add(new Pair<String, String>("si", "Singhalese"));
        languagePairs.add(new Pair<String, String>("ss", "Siswati"));
        languagePairs.add(new Pair<String, String>("sk", "Slovak"));
        languagePairs.add(new Pair<String, String>("sl", "Slovenian"));
        languagePairs.add(new Pair<String, String>("so", "Somali"));
        languagePairs.add(new Pair<String, String>("es", "Spanish"));
        languagePairs.add(new Pair<String, String>("su", "Sudanese"));
        languagePairs.add(new Pair<String, String>("sw", "Swahili"));
        languagePairs.add(new Pair<String, String>("sv", "Swedish"));
        languagePairs.add(new Pair<String, String>("tl", "Tagalog"));
        languagePairs.add(new Pair<String, String>("tg", "Tajik"));
        languagePairs.add(new Pair<String, String>("ta", "Tamil"));
        languagePairs.add(new Pair<String, String>("tt", "Tatar"));
        languagePairs.add(new Pair<String, String>("te", "Tegulu"));
        languagePairs.add(new Pair<String, String>("th", "Thai"));
        languagePairs.add(new Pair<String, String>("bo", "Tibetan"));
        languagePairs.add(new Pair<String, String>("ti", "Tigrinya"));
        languagePairs.add(new Pair<String, String>("to", "Tonga"));
        languagePairs.add(new Pair<String, String>("ts", "Tsonga"));
        languagePairs.add(new Pair<String, String>("tr", "Turkish"));
        languagePairs.add(new Pair<String, String>("tk", "Turkmen"));
        languagePairs.add(new Pair<String, String>("tw", "Twi"));
        languagePairs.add(new Pair<String, String>("uk", "Ukrainian"));
        languagePairs.add(new Pair<String, String>("ur", "Urdu"));
        languagePairs.add(new Pair<String, String>("uz", "Uzbek"));
        languagePairs.add(new Pair<String, String>("vi", "Vietnamese"));
        languagePairs.add(new Pair<String, String>("vo", "Volapuk"));
        languagePairs.add(new Pair<String, String>("cy", "Welsh"));
        languagePairs.add(new Pair<String, String>("wo", "Wolof"));
        languagePairs.add(new Pair<String, String>("xh", "Xhosa"));
        languagePairs.add(new Pair<String, String>("ji", "Yiddish"));
        languagePairs.add(new Pair<String, String>("yo", "Yoruba"));
        languagePairs.add(new Pair<String, String>("zu", "Zulu"));

        // The map is built from the list, so a code added above is also found by
        // getLanguageFromCode and getDisplayLanguageForCode.
        languagesByCode = new HashMap<String, String>();
        for (Pair<String, String> pair : languagePairs) {
            languagesByCode.put(pair.getFirst(), pair.getSecond());
        }

    }

    /**
     * Returns the shared list itself, so a caller that changes it also changes the choices every
     * later caller sees.
     */
    public static ArrayList<Pair<String, String>> getLanguagePairs() {
        if (languagePairs == null) {
            initLanguages();
        }
        return languagePairs;
    }

    /**
     * Returns the display language associated with the language code.
     *
     * @param code The code assigned to the langauge
     * @return The non code form of the language.
     */
    public static String getDisplayLanguageForCode(String code) {
        // Falls back to the code itself when the table has no entry, e.g. xx stays xx.
        String s = code;
        if (getLangaugesByCode().containsKey(code)) {
            s = getLangaugesByCode().get(code);
        }
        return s;
    }

    public static HashMap<String, String> getLangaugesByCode() {
        if (languagesByCode == null) {
            initLanguages();
        }
        return languagesByCode;
    }
}
