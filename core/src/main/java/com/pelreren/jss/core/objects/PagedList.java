package com.pelreren.jss.core.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of results, together with the number of elements in all pages.
 */
public class PagedList<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * Counts elements across all pages, so it can exceed size(); 0 from the no-argument
     * constructor.
     */
    private long totalElements;

    public PagedList()
    {
    }

    public PagedList( List<T> elements, long totalElements )
    {
        // Copies the given elements; a null list throws NullPointerException.
        super( elements );
        this.totalElements = totalElements;
    }

    public long getTotalElements()
    {
        return totalElements;
    }

    public void setTotalElements( long totalElements )
    {
        this.totalElements = totalElements;
    }
}
