/*
 * Tracks which installed file-system objects each report in a series holds, and labels them by how
 * they differ from the next older report. calculateDiff orders the reports newest first and
 * compares each one with the report after it through setDiffType. cleanReport then drops unchanged
 * objects and regroups the rest. Labels live in a per-report map keyed by object, so getDiffType
 * returns something other than NotSet only after calculateDiff has run on a list holding that
 * report.
 */
package com.pelreren.jss.objects.report;

import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Selector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class FileSystemObjectReport<T extends FileSystemObject> extends Report
{
    /**
     * Objects of this report; after calculateDiff it also holds objects that only the next older
     * report had.
     */
    private List<T> objects = new ArrayList<T>();
    /**
     * Weak keys, looked up through the objects' equals and hashCode; a missing key reads as
     * NotSet.
     */
    private Map<T, FileSystemObjectDiffType> diffMap = new WeakHashMap<T, FileSystemObjectDiffType>();

    protected FileSystemObjectReport()
    {

    }

    protected FileSystemObjectReport(final ResultSet rs) throws SQLException
    {
        super(rs);
    }

    public List<T> getObjects()
    {
        return objects;
    }

    public FileSystemObjectDiffType getDiffType(final T object)
    {
        if ( diffMap.containsKey(object) )
        {
            return diffMap.get(object);
        }
        else
        {
            return FileSystemObjectDiffType.NotSet;
        }
    }

    /**
     * The old label is always removed first, and a new one is stored only when the object is in
     * this report's list, so labelling an object outside the list just clears its label.
     */
    public void setDiffType(final T object, final FileSystemObjectDiffType diffType)
    {
        diffMap.remove(object);
        if ( objects.contains(object) )
        {
            diffMap.put(object, diffType);
        }
    }

    public abstract String getType();

    /**
     * Sorts the caller's list in place, newest first, by Report.compareTo. Example: a newer report
     * {a, b} and an older one {b, c} give b Same and a Added. c is appended to the newer list as
     * Deleted, and cleaning leaves [a, c].
     */
    public static <T extends FileSystemObject, U extends FileSystemObjectReport<T>> void calculateDiff(final List<U> reports)
    {
        Collections.sort(reports);
        U previousReport = null;
        for ( final U report : reports )
        {
            // Case-sensitive name order; cleanReport later re-sorts by lower-case name.
            Collections.sort(report.getObjects(), new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            if ( previousReport == null )
            {
                previousReport = report;
                continue;
            }
            for ( final T object : previousReport.getObjects() )
            {
                if ( report.getObjects().contains(object) )
                {
                    previousReport.setDiffType(object, FileSystemObjectDiffType.Same);
                }
            }
            for ( final T object : previousReport.getObjects() )
            {
                if ( !report.getObjects().contains(object) )
                {
                    previousReport.setDiffType(object, FileSystemObjectDiffType.Added);
                }
            }
            // Objects found only in the older report are copied into the newer one so it can list
            // them as Deleted.
            for ( final T object : report.getObjects() )
            {
                if ( !previousReport.getObjects().contains(object) )
                {
                    previousReport.getObjects().add(object);
                    previousReport.setDiffType(object, FileSystemObjectDiffType.Deleted);
                }
            }
            cleanReport(previousReport);
            previousReport = report;
        }
        // The oldest report has nothing older to compare with, so each of its objects counts as
        // Added. Cleaning it first removes nothing, since every label is still NotSet, and just
        // sorts by lower-case name.
        if ( previousReport != null )
        {
            cleanReport(previousReport);
            for ( final T object : previousReport.getObjects() )
            {
                previousReport.setDiffType(object, FileSystemObjectDiffType.Added);
            }
        }
    }

    /**
     * Removes objects labelled Same, then orders the rest by label priority (NotSet, Added,
     * Deleted) and within a label by lower-case name. For example, an Added "beta" sorts before a
     * Deleted "Alpha".
     */
    public static <T extends FileSystemObject, U extends FileSystemObjectReport<T>> void cleanReport(final U report)
    {

        CollectionUtils.remove(report.getObjects(), new Selector<T>() {
            @Override
            public boolean matches(final T fso)
            {
                return report.getDiffType(fso) == FileSystemObjectDiffType.Same;
            }
        });
        Collections.sort(report.getObjects(), new Comparator<T>() {
            @Override
            public int compare(final T o1, final T o2)
            {
                int result;
                if ( (result = report.getDiffType(o1).getPriority() - report.getDiffType(o2).getPriority()) != 0 )
                {
                    return result;
                }
                else
                {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            }
        });
    }

    /**
     * Priorities set the display order in cleanReport; lower values sort first.
     */
    public enum FileSystemObjectDiffType {
        NotSet(0),
        Added(1),
        Deleted(2),
        Same(3);

        private final int priority;

        FileSystemObjectDiffType(final int priority)
        {
            this.priority = priority;
        }

        public int getPriority()
        {
            return priority;
        }
    }
}
