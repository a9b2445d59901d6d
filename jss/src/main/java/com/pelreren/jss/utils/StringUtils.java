package com.pelreren.jss.utils;

import com.pelreren.jss.objects.user.AccountPreferences.SearchType;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    private static final Pattern fourByteUtf8Pattern = Pattern.compile("[^\\u0000-\\uFFFF]");

    /**
     * Standardize a variety of MAC string formats to XX:XX:XX:XX:XX:XX.
     *
     * @return an empty string "" if the MAC address isn't valid
     */
    public static String formatMACAddress(String macAddress) {
        if (!isValidMACAddress( macAddress )
                && (macAddress == null || !Pattern.matches("^[0-9A-Fa-f]{12}$", macAddress))) {
            return "";
        }
        macAddress = macAddress.replace('.', ':');
        macAddress = macAddress.replace('-', ':');

        if (macAddress.length() == 12) {
            macAddress = macAddress.substring(0, 2) + ":"
                    + macAddress.substring(2, 4) + ":"
                    + macAddress.substring(4, 6) + ":"
                    + macAddress.substring(6, 8) + ":"
                    + macAddress.substring(8, 10) + ":"
                    + macAddress.substring(10, 12);
        }

        return macAddress.toUpperCase();
    }

    /**
     * Check if a MAC address is correctly formated in one of these formats:
     * XX.XX.XX.XX.XX.XX
     * XX-XX-XX-XX-XX-XX
     * XX:XX:XX:XX:XX:XX
     *
     * @param macAddress
     * @return true if valid
     */
    public static boolean isValidMACAddress(String macAddress) {
        if (StringUtils.isBlank(macAddress)) {
            return false;
        }
        return Pattern.matches("^([0-9A-Fa-f]{2}[\\.:-]){5}([0-9A-Fa-f]{2})$", macAddress);
    }

    /**
     * Standardize a partial MAC string by trimming it, replacing '.' and '-'
     * separators with colons and converting it to upper case
     */
    public static String formatPartialMACAddress(String macAddress) {
        macAddress = macAddress.trim();
        macAddress = macAddress.replace('.', ':');
        macAddress = macAddress.replace('-', ':');

        return macAddress.toUpperCase();
    }

    /**
     * @param searchString          The search string to split
     * @param delimiter             The delimiter of search terms (usually a space)
     * @param searchType            How much the query matches the field
     * @return a list of search terms from a search query string
     */
    public static List<String> getSearchTerms(String searchString, char delimiter, SearchType searchType) {
        List<String> searchTerms = new ArrayList<>();
        List<String> ignoreSearchTerms = new ArrayList<>();

        if (searchString == null) {
            return searchTerms;
        }

        StringTokenizer st = new StringTokenizer(searchString, Character.toString(delimiter));

        while (st.hasMoreTokens()) {
            String temp = st.nextToken().trim();
            if (temp.startsWith("-")) {
                if (searchType == SearchType.SEARCH_TYPE_CONTAINS) {
                    temp = '-' + temp.replace('-', '*') + '*';
                } else if (searchType == SearchType.SEARCH_TYPE_STARTS_WITH) {
                    temp = temp + '*';
                }
                ignoreSearchTerms.add(temp);
            } else if (!temp.equals("")) {
                if (searchType == SearchType.SEARCH_TYPE_CONTAINS) {
                    temp = '*' + temp + '*';
                } else if (searchType == SearchType.SEARCH_TYPE_STARTS_WITH) {
                    temp = temp + '*';
                }
                searchTerms.add(temp);
            }
        }

        if (searchType == SearchType.SEARCH_TYPE_CONTAINS
                || searchType == SearchType.SEARCH_TYPE_STARTS_WITH) {
        }

        searchTerms.addAll(ignoreSearchTerms);

        return searchTerms;
    }

    /**
     * @param searchString
     * @param delimiter
     * @return a list of search terms from a search query string
     */
    public static List<String> getSearchTerms(String searchString, char delimiter) {
        return getSearchTerms(searchString, delimiter, SearchType.SEARCH_TYPE_MATCHES);
    }

    /**
     * @param searchString
     * @return a list of search terms from a search query string
     */
    public static List<String> getSearchTerms(String searchString) {
        return getSearchTerms(searchString, ' ');
    }

    /**
     * Validates a series of delimited email addresses
     * @param email             The email address to check
     * @param delimiters        The valid delimiters of the email Strings
     * @return                  true if all addresses are valid
     */
    public static boolean isValidEmailAddresses(String email, char[] delimiters) {
        String regex = "";
        for (char delimiter : delimiters) {
            if (!regex.equals("")) {
                regex += "|";
            }
            regex += "\\" + delimiter;
        }

        List<String> addresses = new ArrayList<>();
        for(String address : email.split(regex)) {
            address = address.trim();
            if(!address.equals("")) {
                addresses.add(address);
            }
        }

        boolean isValid = true;

        for(String address : addresses) {
            if(!isValidEmailAddress(address)) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    /**
     * Validates an email address
     * @param email String
     * @return      boolean
     */
    public static boolean isValidEmailAddress(String email){
        boolean result = true;
        try{
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        }catch(AddressException ex){
            result = false;
        }
        return result;
    }

    /**
     * Validates a series of delimited phone numbers
     * @param email
     * @param delimiters
     * @return true (if all phone numbers are valid)
     */
    public static boolean isValidPhoneNumbers(String email, char[] delimiters) {
        String regex = "";
        for (char delimiter : delimiters) {
            if (!regex.equals("")) {
                regex += "|";
            }
            regex += "\\" + delimiter;
        }

        List<String> addresses = new ArrayList<>();
        for(String address : email.split(regex)) {
            address = address.trim();
            if(!address.equals("")) {
                addresses.add(address);
            }
        }

        boolean isValid = true;

        for(String address : addresses) {
            if(!isValidPhoneNumber(address)) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    /**
     * Removes the ending of a string, starting at a given character
     * for instance, removeEndStartingAt("test.me.12344", '.') will return "test.me"
     * removeEndStartingAt("test.me.c12344", '.') will return "test.me.c12344"
     * Only removes if the ending Vis a Vis the given character is numeric
     * @param theString
     * @param characterToBeginRemoval
     * @return
     */
    public static String removeEndStartingAt(String theString, char characterToBeginRemoval) {
        if (StringUtils.isBlank(theString)) {
            return theString;
        }
        if (theString.lastIndexOf(characterToBeginRemoval) < 0) {
            return theString;
        }
        String endString = theString.substring(theString.lastIndexOf(characterToBeginRemoval) + 1);
        if (StringUtils.isNumeric(endString)) {
            return theString.substring(0, theString.lastIndexOf(characterToBeginRemoval));
        } else {
            return theString;
        }
    }

    /**
     * Validates a phone number
     * @param phone String
     * @return      boolean
     */
    public static boolean isValidPhoneNumber(String phone) {
        final String regex = "^[\\d\\-\\(\\)\\+\\. ]{1,30}$";

        if (phone.matches(regex)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Concatenates an array of strings together, ignoring null or empty strings
     *
     * @param strings   A string or an array of strings to append together
     * @return          A concatenated String
     */
    public static String concat(String... strings) {
        return concat(null, strings);
    }

    /**
     * Concatenates an array of strings together, ignoring null or empty strings
     *
     * @param delimiter A delimiter to perform between the strings, or null
     * @param strings   A string or an array of strings to append together
     * @return          A concatenated String separated by a delimiter if provided
     */
    public static String concat(String delimiter, String... strings) {
        StringBuilder output = new StringBuilder();

        for (String string : strings) {
            if (string != null && !string.isEmpty()) {
                if (output.length() > 0 && delimiter != null) {
                    output.append(delimiter);
                }
                output.append(string);
            }
        }

        return output.toString();
    }

    /**
     * Selects the first parameter if it is not empty, or the second parameter
     *
     * @param original The first string
     * @param replacement The replacement string
     * @return The first string if not empty, or the second string otherwise
     */
    public static String ifEmpty(String original, String replacement) {
        return (original == null || original.isEmpty()) ? replacement : original;
    }

    /**
     * Converts a String or a String[] into a comma separated string
     *
     * @param strArray A single String or an array of Strings
     * @return A comma separated string
     */
    public static String getStringArrayAsString(Object strArray) {
        if (strArray == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String[] stringArray;

        try {
            stringArray = (String[]) strArray;
        } catch (Exception e) {
            return (String) strArray;
        }

        for (String string : stringArray) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(string);
        }

        return sb.toString();
    }

    /**
     * Pads an original string to length with the pad character
     *
     * @param original The string to pad
     * @param pad      The character to use as the padding
     * @param length   The length of the string to return
     * @return The padded string, HTML encoded
     */
    public static String padLeft(String original, char pad, int length) {
        StringBuilder result = new StringBuilder(original);
        while (result.length() < length) {
            result.insert(0, pad);
        }
        return HTMLEncoding.encodeHTML(result.toString());
    }

    /**
     * Pads an original string to length with the pad character
     *
     * @param original The string to pad
     * @param pad      The character to use as the padding
     * @param length   The length of the string to return
     * @return The padded string, HTML encoded
     */
    public static String padRight(String original, char pad, int length) {
        StringBuilder result = new StringBuilder(original);
        while (result.length() < length) {
            result.append(pad);
        }
        return HTMLEncoding.encodeHTML(result.toString());
    }

    public static String toUpperCase(String value) {
        return value == null ? null : value.toUpperCase();
    }

    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase();
    }

    public static String toURL(String uri, Map<String, List<String>> parameters) {
        StringBuilder query = new StringBuilder();
        if (parameters != null && parameters.size() > 0) {
            query.append("?");
            for (String key : parameters.keySet()) {
                List<String> values = parameters.get(key);
                for (String value : values) {
                    if (query.length() > 1) {
                        query.append("&");
                    }
                    query.append(key).append("=").append(value);
                }
            }
        }
        return (uri + query);
    }

    public static boolean isValidURL(String url) {
        try {
            new URL(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean characterBalanced(Character openingCharacter, Character closingCharacter, String stringWithEnclosure)
    {
        Stack<Character> charsToBalance = new Stack<>();
        char[] chars = stringWithEnclosure.toCharArray();
        for (Character character : chars) {
            if (character.equals(openingCharacter)) {
                charsToBalance.push(character);
            } else if(character.equals(closingCharacter)) {
                try {
                    charsToBalance.pop();
                } catch (EmptyStackException exception) {
                    return false;
                }
            }
        }
        return charsToBalance.isEmpty();
    }

    /**
     * Generates a numeric name from a base string by incrementing a counter and checking for
     * possible conflicts against an existing collection.
     *
     * @param baseString The base string to use
     * @param namesToCheck The collection of names to check against for conflicts
     * @return The base string is there is no conflict, or a new name with an incremented counter
     * that does not conflict with the collection's existing name
     */
    public static String generateNumericName(String baseString, Collection<String> namesToCheck) {
        if (!namesToCheck.contains(baseString)) {
            return baseString;
        }

        String output = null;
        for (int i = 1; output == null && i <= namesToCheck.size() + 1; i++) {
            String tempOutput = baseString + " " + i;
            if (!namesToCheck.contains(tempOutput)) {
                output = tempOutput;
            }
        }

        return output;
    }

    /**
     * Returns Free when a string represents a price that is not greater than zero, or the price itself
     * when it actually has a price.
     *
     * @param price The string representation of the price
     * @return "Free" if the price is 0 or the price string
     */
    public static String toDisplayPrice(String price) {
        Double n = NumberUtils.toDouble(price, 0.0);
        return (n > 0.0) ? price : "Free";
    }

    /**
     * Escapes a string (only the special characters \ and $)
     * for use in Matcher.replaceAll or Matcher.replaceFirst.
     *
     * @param s The string to obtain the literal value for
     * @return The escaped string
     */
    public static String getLiteralString(String s) {
        return s == null ? null : Matcher.quoteReplacement(s);
    }

    /**
     * Returns true if any of the string arguments are non-null and non-empty
     * @param strings   Any integer number of string arguments
     * @return          true if any of the string arguments are non-null and non-empty
     */
    public static boolean anyNotEmpty(String... strings) {
        boolean res = false;
        for (String string : strings) {
            res = res || isNotEmpty(string);
            if (res) break;
        }
        return res;
    }

    public static String findAndReplaceAll(String s, Map<String, String> findAndReplaceMap) {
        if(!s.contains("$")) {
            return s;
        }

        String newString = s;
        for (Map.Entry<String, String> entry : findAndReplaceMap.entrySet()) {
            newString = newString.replaceAll(entry.getKey(), StringUtils.getLiteralString(entry.getValue()));
        }

        return newString;

    }


    /**
     * Returns true if any of the string arguments are empty
     * @param strings   Any integer number of string arguments
     * @return          true if any of the string arguments are empty
     */
    public static boolean anyEmpty(String... strings) {
        boolean res = false;
        for (String string : strings) {
            res = res || isEmpty(string);
            if (res) break;
        }
        return res;
    }

    /**
     * Adds a prefix to a string
     * @param s         The string
     * @param prefix    The prefix to add
     * @return          The string with the prefix added if it did not have it, otherwise unchanged.
     */
    public static String prefix(String s, String prefix) {
        return (s == null || s.startsWith(prefix)) ? s : prefix + s;
    }

    /**
     * Adds a prefix to a string. The caller passes an additional boolean to indicate if the prefix should be prepended.
     * @param s         The string
     * @param prefix    The prefix to add
     * @param prepend   true to prefix the prefix
     * @return          The prefixed string if prepend is true, otherwise the unchanged string.
     */
    public static String prefix(String s, String prefix, boolean prepend) {
        if (prepend) {
            return prefix(s, prefix);
        }
        return s;
    }

    /**
     * Adds a postfix to a string
     * @param s         The string
     * @param postfix   The postfix to add
     * @return          The string with the postfix at the end
     */
    public static String postfix(String s, String postfix) {
        return (s == null || s.endsWith(postfix)) ? s : s + postfix;
    }

    /**
     * Replace 4 byte UTF-8 characters in a String with the replacement character
     * @param x     any string
     * @return      the same string x, but with 4 byte UTF-8 characters replaced
     */
    public static String stripFourByteUTF8(String x) {
        if (x == null) return x;

        boolean fourByte = false;
        for (int i = 0; i < x.length(); i++) {
            if (Character.isHighSurrogate(x.charAt(i)) || Character.isLowSurrogate(x.charAt(i))) {
                fourByte = true;
                break;
            }
        }

        // only run the more expensive regex replace when a surrogate was found
        if (fourByte) {
            return fourByteUtf8Pattern.matcher(x).replaceAll("\uFFFD");
        } else {
            return x;
        }
    }

}
