/*
 * Builds ReconField criteria with a small helper and hands them to the advanced search helpers,
 * checking the date operator or SQL text they return by prefix, substring or null, with no
 * database involved.
 */
package com.pelreren.jss.objects.advancedsearch;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The SQL that advanced searches build from their criteria, without a database.
 */
public class AdvancedSearchSqlTest
{
    /**
     * Every criterion is joined with "and"; its name, search type and value are taken as given.
     */
    private static ReconField criterion(String name, String searchType, String value)
    {
        ReconField rf = new ReconField();
        rf.setName(name);
        rf.setSearchType(searchType);
        rf.setAndOr("and");
        rf.setCriteria(value);
        return rf;
    }

    @Test
    public void futureDayWindowsLookAhead()
    {
        // Read before the operators are built, so any window that looks ahead must end after this
        // instant.
        long now = DateUtils.now();
        String more = AdvancedSearchUtils.getDateOperator(criterion("Expires", "in more than x days", "30"));
        // The operator is a comparison sign followed by a number; with 30 days, both the "more
        // than" and "less than" bounds must lie after now.
        assertTrue(more, more.startsWith(">") && Long.parseLong(more.substring(1)) > now);
        String less = AdvancedSearchUtils.getDateOperator(criterion("Expires", "in less than x days", "30"));
        assertTrue(less, less.startsWith("<") && Long.parseLong(less.substring(1)) > now);
    }

    @Test
    public void userSearchCriteriaWithPercentSignsAndUnknownContentTypes()
    {
        AdvancedSearchBuilder builder = new AdvancedSearchBuilder(new ArrayList<ReconField>(Arrays.asList(
                criterion("VPP Account", "is", "50% Off"))), "SELECT 1");
        new AdvancedUserSearchHelper().buildCustomSql(builder);
        // The percent sign stays literal inside the quoted value.
        assertTrue(builder.getSql(), builder.getSql().contains("vppaa0.name = '50% Off'"));

        builder = new AdvancedSearchBuilder(new ArrayList<ReconField>(Arrays.asList(
                criterion("Content Name", "is", "Maps"), criterion("Content Type", "is", "Kiosk App"))), "SELECT 1");
        new AdvancedUserSearchHelper().buildCustomSql(builder);
        // The Content Type value appears verbatim as the product_type compared in the SQL.
        assertTrue(builder.getSql(), builder.getSql().contains("vppmdal0.product_type = 'Kiosk App'"));
    }

    /** A patch criterion whose version the title does not list gives no statement, not the search without it. */
    @Test
    public void patchCriterionWithAnUnknownVersion()
    {
        ReconField patch = criterion("Firefox", "is", "99.0");
        // The Patch category makes this a patch criterion, with 99.0 as its version.
        patch.setCategory("Patch");
        assertNull(AdvancedComputerSearchHelper.generateSQL(Arrays.asList(patch), true, null, 0));
    }
}
