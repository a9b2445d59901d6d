/*
 * Gathers verification results in the order they are added and answers queries over them.
 * isVerified reports whether any single result succeeded, getResultForStatus filters the results
 * by status, and iteration walks the backing list directly.
 */
package com.pelreren.jss.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A set of verification results.
 */
public class CMSVerificationResultSet implements Iterable<CMSVerificationResult>
{
    private Collection<CMSVerificationResult> results = new LinkedList();

    public void add(CMSVerificationResult result)
    {
        results.add(result);
    }

    /**
     * One success is enough: a set holding FAILED_REVOKED and then SUCCESS returns true, and an
     * empty set returns false.
     */
    public boolean isVerified()
    {
        Iterator<CMSVerificationResult> iterator = results.iterator();

        while (iterator.hasNext()) {
            CMSVerificationResult result = iterator.next();
            if (result.getStatus() == CMSVerificationResult.VerificationStatus.SUCCESS) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<CMSVerificationResult> iterator()
    {
        // The iterator comes straight from the backing list, so calling its remove deletes results
        // from this set.
        return results.iterator();
    }

    public List<CMSVerificationResult> getResultForStatus(CMSVerificationResult.VerificationStatus status)
    {
        List<CMSVerificationResult> output = new LinkedList();

        Iterator<CMSVerificationResult> iterator = results.iterator();

        while (iterator.hasNext()) {
            CMSVerificationResult result = iterator.next();
            // Enum constants are compared by identity here, and a null argument selects the
            // results whose status is null.
            if (result.getStatus() == status) {
                output.add(result);
            }
        }
        return output;
    }

    @Override
    public String toString()
    {
        return results.toString();
    }
}
