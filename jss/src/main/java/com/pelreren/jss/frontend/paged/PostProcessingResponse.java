/*
 * Pairs a collection of response objects with an int count, both fixed at construction and read
 * back through getters.
 */
package com.pelreren.jss.frontend.paged;

import com.pelreren.jss.frontend.DatatableResponse;

import java.util.Collection;

public class PostProcessingResponse<T extends DatatableResponse> {
    Collection<T> ph;
    int count;

    public PostProcessingResponse(Collection<T> ph, int count) {
        this.ph = ph;
        this.count = count;
    }

    public Collection<T> getPh() {
        return ph;
    }

    public int getCount() {
        return count;
    }

}
