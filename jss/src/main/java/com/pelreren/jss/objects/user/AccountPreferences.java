package com.pelreren.jss.objects.user;

/**
 * Preferences of an account that are kept as user_preferences rows.
 */
public class AccountPreferences {

    /**
     * How a search term is matched against a field. The value is what the account's search
     * method preferences store.
     */
    public enum SearchType {
        SEARCH_TYPE_MATCHES("matches"),
        SEARCH_TYPE_CONTAINS("contains"),
        SEARCH_TYPE_STARTS_WITH("startsWith");

        private final String value;

        SearchType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The type stored under the given value or constant name, ignoring case; an empty or
         * unknown value means an exact match.
         */
        public static SearchType getSearchType(String value) {
            if (value != null) {
                for (SearchType type : values()) {
                    // Both forms are accepted, so "contains", "CONTAINS" and
                    // "search_type_contains" all give SEARCH_TYPE_CONTAINS. Changing a value
                    // string would make rows stored under the old value fall back to
                    // SEARCH_TYPE_MATCHES.
                    if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                        return type;
                    }
                }
            }
            return SEARCH_TYPE_MATCHES;
        }
    }
}
