/*
 * Holds per-app cellular data rules as three entries in the key/value store it inherits from
 * DefaultData. The entries are the bundle identifiers to match, cellular permission and roaming
 * permission. Values come from the constructor arguments or from an XML node through initWithXML.
 * Getters cast the stored objects back to their types. equals and hashCode compare the same three
 * values.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.mdm.ipcu.DefaultData;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Node;

public class ApplicationRules extends DefaultData
{
    private static final String APP_ID_MATCHES = "AppIdentifierMatches";
    private static final String ALLOW_ROAMING_CELLULAR_DATA = "AllowRoamingCellularData";
    private static final String ALLOW_CELLULAR_DATA = "AllowCellularData";

    /**
     * Defaults to allowing both cellular and roaming data, with an empty match list.
     */
    public ApplicationRules() {
        this(true, true);
    }

    /**
     * Passing no bundle IDs stores an empty mutable list rather than null.
     */
    public ApplicationRules(boolean allowCellularData, boolean allowRoamingData, String... bundleIds) {
        setAllowCellularData(allowCellularData);
        setAllowRoamingCellularData(allowRoamingData);
        setAppIdentifierMatches(Lists.newArrayList(bundleIds));
    }

    public ApplicationRules(Node n) {
        initWithXML(n);
    }

    /**
     * Copies into a new HashSet, which drops duplicates and order. Guava's newHashSet throws
     * NullPointerException if the stored list is null.
     */
    public Set<String> getAppIdentifierMatchesSet() {
        return Sets.newHashSet(getAppIdentifierMatches());
    }

    /**
     * Unchecked cast, so a stored value that is not a List throws ClassCastException here.
     */
    public List<String> getAppIdentifierMatches() {
        //noinspection unchecked
        return (List<String>) get(APP_ID_MATCHES);
    }

    public void setAppIdentifierMatches(List<String> appIdentifierMatches) {
        put(APP_ID_MATCHES, appIdentifierMatches);
    }

    public boolean isAllowRoamingCellularData() {
        // Unboxing a null stored value throws NullPointerException.
        return (Boolean) get(ALLOW_ROAMING_CELLULAR_DATA);
    }

    public void setAllowRoamingCellularData(boolean allowRoamingCellularData) {
        put(ALLOW_ROAMING_CELLULAR_DATA, allowRoamingCellularData);
    }

    public boolean isAllowCellularData() {
        return (Boolean) get(ALLOW_CELLULAR_DATA);
    }

    public void setAllowCellularData(boolean allowCellularData) {
        put(ALLOW_CELLULAR_DATA, allowCellularData);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationRules that = (ApplicationRules) o;

        // List equality depends on order, so ["a","b"] and ["b","a"] are not equal. Objects.equals
        // treats two null lists as equal.
        if (!Objects.equals(getAppIdentifierMatches(), that.getAppIdentifierMatches())) {
            return false;
        }
        if (isAllowRoamingCellularData() != that.isAllowRoamingCellularData()) {
            return false;
        }
        return isAllowCellularData() == that.isAllowCellularData();
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals. The booleans count as 1 or 0 and are folded in
        // with the multiplier 31.
        int result = getAppIdentifierMatches() != null ? getAppIdentifierMatches().hashCode() : 0;
        result = 31 * result + (isAllowRoamingCellularData() ? 1 : 0);
        result = 31 * result + (isAllowCellularData() ? 1 : 0);
        return result;
    }
}
